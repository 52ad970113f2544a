/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the result status that every backend answer carries (see stubs/server/README.md).
 */
package sk.quavania.library.connection;

public enum ResultStatus {
    OK,
    Error,
    NoRecords,
    Performance_FrontActive,
    Reservation_MaxSeats_Achieved;

    /**
     * A status this library doesn't know counts as an error.
     */
    static ResultStatus forName(String name) {
        for (ResultStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return Error;
    }
}
