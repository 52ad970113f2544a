/*
 * Checks whether the current seat selection leaves a lone empty seat that could have been avoided.
 * For each selected seat it fetches the rows of that seat's sector and price category from
 * BasketController. Each row is sorted by distance from the origin and walked seat by seat,
 * feeding a fresh SeatCounter per sector that tracks selected seats, empty gaps beside selections
 * and runs of available seats. Neighbours 100 or more apart split a row into separate stretches.
 * The first sector that fails isSectorSelectionCorrect makes the whole check fail.
 */
package sk.quavania.android.purchase.basket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import sk.quavania.android.purchase.entities.basket.Seat;

public class SeatSelectionValidity
{
    private SeatSelectionValidity()
    {
        // static methods
    }

    public static boolean isSeatSelectionCorrect()
    {
        HashSet<ArrayList<Seat[]>> rowsInSectors = getRowsInSectors();

        for (ArrayList<Seat[]> rowsOfSeats : rowsInSectors)
        {
            SeatCounter seatCounter = new SeatCounter();
            for (Seat[] rowOfSeats : rowsOfSeats)
            {
                // Sorting is in place, so the arrays held by BasketController stay reordered after
                // this call.
                Arrays.sort(rowOfSeats, new SeatComparator());
                for (int i = 0; i < rowOfSeats.length; i++)
                {
                    Seat seat = rowOfSeats[i];
                    Seat previousSeat = null;
                    if (i > 0)
                    {
                        previousSeat = rowOfSeats[i - 1];
                    }

                    boolean isSeatCloseEnough = isSeatsCloseEnough(seat, previousSeat);
                    countSelectedSeats(seat, seatCounter);
                    countLeftRightAvailableSeats(seat, isSeatCloseEnough, seatCounter);
                    countLengthOfAvailableSeats(seat, isSeatCloseEnough, seatCounter);
                }
                // Flushes the row's pending gap and run so they never merge with the next row,
                // while the minimum gaps, run lengths and selected total carry over across the
                // sector's rows.
                seatCounter.newRow();
            }
            if (!isSectorSelectionCorrect(seatCounter))
            {
                return false;
            }
        }
        return true;
    }

    private static void countLeftRightAvailableSeats(Seat seat, boolean isSeatCloseEnough, SeatCounter seatCounter)
    {
        // A spatial gap ends the current stretch: before any selection the counted empties are
        // dropped, and after one they are recorded as a right-side gap and the mode resets.
        if (!isSeatCloseEnough)
        {
            if (!seatCounter.emptySeatsFromLeftToRight)
            {
                seatCounter.emptySeatsInLine = 0;
            }
            else
            {
                if (seatCounter.emptySeatsInLine > 0)
                {
                    seatCounter.minEmptySeatsInLineRight = Math.min(seatCounter.emptySeatsInLine, seatCounter.minEmptySeatsInLineRight);
                }
                seatCounter.emptySeatsInLine = 0;
                seatCounter.emptySeatsFromLeftToRight = false;
            }
        }

        // Before a selection, empty seats build a left gap that the next selected seat closes; for
        // example available, selected, available, unavailable records a left gap of 1 at the
        // selected seat and a right gap of 1 at the unavailable one.
        if (!seatCounter.emptySeatsFromLeftToRight)
        {
            if (seat.isAvailable() && !seat.isSelected())
            {
                seatCounter.emptySeatsInLine++;
            }
            else if (seat.isSelected())
            {
                if (seatCounter.emptySeatsInLine > 0)
                {
                    seatCounter.minEmptySeatsInLineLeft = Math.min(seatCounter.emptySeatsInLine, seatCounter.minEmptySeatsInLineLeft);
                }
                seatCounter.emptySeatsInLine = 0;
                seatCounter.emptySeatsFromLeftToRight = true;
            }
            else
            {
                seatCounter.emptySeatsInLine = 0;
                seatCounter.emptySeatsFromLeftToRight = false;
            }
        }
        else
        {
            if (seat.isAvailable() && !seat.isSelected())
            {
                seatCounter.emptySeatsInLine++;
            }
            else if (seat.isAvailable() && seat.isSelected())
            {
                // A further selected, available seat closes the gap between two selections as a
                // right gap and stays in the after-selection mode.
                if (seatCounter.emptySeatsInLine > 0)
                {
                    seatCounter.minEmptySeatsInLineRight = Math.min(seatCounter.emptySeatsInLine, seatCounter.minEmptySeatsInLineRight);
                }
                seatCounter.emptySeatsInLine = 0;
            }
            else
            {
                // An unavailable seat, or a selected seat that is not available, ends the stretch
                // and records its trailing gap.
                if (seatCounter.emptySeatsInLine > 0)
                {
                    seatCounter.minEmptySeatsInLineRight = Math.min(seatCounter.emptySeatsInLine, seatCounter.minEmptySeatsInLineRight);
                }
                seatCounter.emptySeatsInLine = 0;
                seatCounter.emptySeatsFromLeftToRight = false;
            }
        }
    }

    //dlzka aktivnej serie
    private static void countLengthOfAvailableSeats(Seat seat, boolean isSeatCloseEnough, SeatCounter seatCounter)
    {
        // Available seats, selected or not, extend the run; an unavailable seat or a spatial gap
        // closes it, storing its length only if nonzero.
        if (!seat.isAvailable() || !isSeatCloseEnough)
        {
            if (seatCounter.availableSeatsInLineCount > 0)
            {
                seatCounter.availableSeatsInLine.add(seatCounter.availableSeatsInLineCount);
            }
            seatCounter.availableSeatsInLineCount = 0;
        }

        if (seat.isAvailable())
        {
            seatCounter.availableSeatsInLineCount++;
        }
    }

    private static void countSelectedSeats(Seat seat, SeatCounter seatCounter)
    {
        if (seat.isSelected())
        {
            seatCounter.selectedSeatsCount++;
        }
    }

    private static boolean isSectorSelectionCorrect(SeatCounter seatCounter)
    {
        // The minimums start at Integer.MAX_VALUE, so this branch runs only once a single empty
        // seat was left beside some selection in the sector.
        if (seatCounter.minEmptySeatsInLineLeft == 1 || seatCounter.minEmptySeatsInLineRight == 1)
        {
            boolean availableSeatsCountLongEnough = false;
            for (int availableCount : seatCounter.availableSeatsInLine)
            {
                // A run could have held the selection without a lone seat if it fits it exactly or
                // leaves at least two spare, with the selected total counted over the whole
                // sector; with 2 selected, a run of 3 passes while a run of 2 or 5 fails the
                // selection.
                if (availableCount == seatCounter.selectedSeatsCount || availableCount >= seatCounter.selectedSeatsCount + 2)
                {
                    availableSeatsCountLongEnough = true;
                    break;
                }
            }
            if (availableSeatsCountLongEnough)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Mutable state for one sector: the current stretch mode and gap count, plus the minimum gaps,
     * selected total and finished run lengths.
     */
    private static class SeatCounter
    {
        ArrayList<Integer> availableSeatsInLine = new ArrayList<Integer>();
        int availableSeatsInLineCount = 0;
        int selectedSeatsCount = 0;
        int emptySeatsInLine = 0;
        int minEmptySeatsInLineLeft = Integer.MAX_VALUE;
        int minEmptySeatsInLineRight = Integer.MAX_VALUE;
        boolean emptySeatsFromLeftToRight = false; // L->R(true) or R->L(false)

        public void newRow()
        {
            // Empties after a selection at the row end count as a right gap, while empties with no
            // selection after them are dropped.
            if (emptySeatsFromLeftToRight)
            {
                if (emptySeatsInLine > 0)
                {
                    minEmptySeatsInLineRight = Math.min(emptySeatsInLine, minEmptySeatsInLineRight);
                }
            }
            if (availableSeatsInLineCount > 0)
            {
                availableSeatsInLine.add(availableSeatsInLineCount);
            }
            emptySeatsFromLeftToRight = false;
            emptySeatsInLine = 0;
            availableSeatsInLineCount = 0;
        }
    }


    private static HashSet<ArrayList<Seat[]>> getRowsInSectors()
    {
        // The set collapses lists only when they are equal element by element, and arrays compare
        // by identity, so duplicates merge only when the same array objects return in the same
        // order.
        HashSet<ArrayList<Seat[]>> rowsInSectors = new HashSet<ArrayList<Seat[]>>();
        for (Seat seat : BasketController.getSelectedSeats())
        {
            ArrayList<Seat[]> rowsOfSeats = BasketController.getRowsOfSeatsFromSameSectorAndPriceCategory(seat);
            if (rowsOfSeats == null)
            {
                continue;
            }
            rowsInSectors.add(rowsOfSeats);
        }
        return rowsInSectors;
    }

    private static boolean isSeatsCloseEnough(Seat seat, Seat previousSeat)
    {
        if (seat == null || previousSeat == null)
        {
            return true;
        }
        // Euclidean distance in the seats' coordinate units; for example seats 60 apart in x and
        // 80 in y are exactly 100 apart and count as too far.
        double distance = Math.sqrt(Math.pow((previousSeat.getX() - seat.getX()), 2) + Math.pow((previousSeat.getY() - seat.getY()), 2));
        //radius medzi sedadlami na obrazovke patriacimi k lavicke
        return distance < 100;
    }

    private static class SeatComparator implements Comparator<Seat>
    {

        @Override
        public int compare(Seat s1, Seat s2)
        {
            // Orders by straight-line distance from (0,0), so a seat at (30,40), distance 50,
            // comes before one at (60,0), distance 60.
            double distance1 = Math.sqrt(Math.pow((s1.getX() - 0), 2) + Math.pow((s1.getY() - 0), 2));
            double distance2 = Math.sqrt(Math.pow((s2.getX() - 0), 2) + Math.pow((s2.getY() - 0), 2));

            if (distance1 > distance2)
            {
                return 1;
            }
            if (distance1 < distance2)
            {
                return -1;
            }
            return 0;
        }

    }
}
