/*
 * Backend stand-in (stubs/server, see README.md): a replacement for the ticketing backend, which
 * can't be had. This class holds the data file stubs/server/backend.json: performances, venues
 * with the seats generated from their row descriptions, the user and the answers built from them.
 * Relative dates are turned into epoch milliseconds when an answer is built.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Catalog {
    static final String DATA_FILE = "stubs/server/backend.json";
    static final String ICON_FILE = "stubs/server/pay-icon.png";
    private static final long HOUR = 3600L * 1000;
    private static final long DAY = 24 * HOUR;

    final ObjectMapper mapper;
    final JsonNode data;
    final byte[] png;
    /** The moment the sale starts are counted from (StartSaleInSeconds). */
    private long saleBase;

    Catalog(ObjectMapper mapper, long now) throws IOException {
        this.mapper = mapper;
        this.data = mapper.readTree(new File(DATA_FILE));
        this.png = Files.readAllBytes(new File(ICON_FILE).toPath());
        this.saleBase = now;
    }

    // ---- lookups -------------------------------------------------------------------------

    List<JsonNode> performances() {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode p : data.path("Performances")) {
            list.add(p);
        }
        return list;
    }

    JsonNode performance(int id) {
        return byKey(data.path("Performances"), "ID", id);
    }

    JsonNode venue(int id) {
        return byKey(data.path("Venues"), "ID", id);
    }

    JsonNode article(int id) {
        return byKey(data.path("Articles"), "Id", id);
    }

    JsonNode sector(JsonNode perf, int sectorId) {
        return byKey(perf.path("Sectors"), "ID", sectorId);
    }

    /** The sector of the performance that holds the category, or null. */
    JsonNode sectorOfCategory(JsonNode perf, int categoryId) {
        for (JsonNode sector : perf.path("Sectors")) {
            if (byKey(sector.path("PriceCategories"), "ID", categoryId) != null) {
                return sector;
            }
        }
        return null;
    }

    JsonNode category(JsonNode perf, int categoryId) {
        JsonNode sector = sectorOfCategory(perf, categoryId);
        return sector == null ? null : byKey(sector.path("PriceCategories"), "ID", categoryId);
    }

    JsonNode user(String email) {
        for (JsonNode u : data.path("Users")) {
            if (u.path("Email").asText().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    boolean isPayIcon(String name) {
        for (JsonNode option : data.path("PayOptions")) {
            for (JsonNode icon : option.path("Icons")) {
                if (icon.asText().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    static JsonNode byKey(JsonNode array, String key, int id) {
        for (JsonNode n : array) {
            if (n.path(key).asInt() == id) {
                return n;
            }
        }
        return null;
    }

    // ---- seats ---------------------------------------------------------------------------

    /**
     * The numbered seats of the performance's venue, generated from the layout rows: ids run on
     * from FirstSeatId, seat x = 40 * number, row y = 50 * row number. Each seat node holds ID,
     * Name, X, Y, Sector, RowName, RowY and Category (the id of the performance's price category:
     * the row's Category is an index into the sector's categories, the last one if beyond).
     * Sectors the performance doesn't have are left out.
     */
    List<ObjectNode> seats(JsonNode perf) {
        List<ObjectNode> seats = new ArrayList<>();
        JsonNode venue = venue(perf.path("Venue").asInt());
        if (venue == null) {
            return seats;
        }
        for (JsonNode block : venue.path("Layout")) {
            JsonNode sector = sector(perf, block.path("Sector").asInt());
            if (sector == null || sector.path("NSeat").asBoolean()) {
                continue;
            }
            JsonNode categories = sector.path("PriceCategories");
            int id = block.path("FirstSeatId").asInt();
            int rowNumber = 0;
            for (JsonNode row : block.path("Rows")) {
                rowNumber++;
                int index = Math.min(row.path("Category").asInt(), categories.size() - 1);
                for (int number = 1; number <= row.path("Seats").asInt(); number++) {
                    ObjectNode seat = mapper.createObjectNode();
                    seat.put("ID", id++);
                    seat.put("Name", String.valueOf(number));
                    seat.put("X", 40.0 * number);
                    seat.put("Y", 50.0 * rowNumber);
                    seat.put("Sector", sector.path("ID").asInt());
                    seat.put("RowName", row.path("Name").asText());
                    seat.put("RowY", 50.0 * rowNumber);
                    seat.put("Category", categories.get(index).path("ID").asInt());
                    seats.add(seat);
                }
            }
        }
        return seats;
    }

    ObjectNode seat(JsonNode perf, int seatId) {
        for (ObjectNode seat : seats(perf)) {
            if (seat.path("ID").asInt() == seatId) {
                return seat;
            }
        }
        return null;
    }

    // ---- dates ---------------------------------------------------------------------------

    /** BeginDays/BeginHour of a node: that many days from today, at that hour. */
    static long begin(JsonNode node, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + node.path("BeginDays").asLong() * DAY + node.path("BeginHour").asLong() * HOUR;
    }

    static long end(JsonNode node, long now) {
        return begin(node, now) + node.path("DurationMinutes").asLong() * 60 * 1000;
    }

    static String formatted(long millis) {
        return new SimpleDateFormat("d.M.yyyy HH:mm", Locale.ROOT).format(new Date(millis));
    }

    static String described(long millis) {
        return new SimpleDateFormat("EEEE d. MMMM yyyy, HH:mm", new Locale("sk")).format(new Date(millis));
    }

    static String money(double price) {
        return String.format(Locale.ROOT, "%.2f", price);
    }

    // ---- answers -------------------------------------------------------------------------

    /**
     * A performance as the code reads it. The sale start of a performance with StartSaleInSeconds
     * lies that many seconds after the data was loaded: before it the data's state (WePrepare)
     * with the seconds left, after it Normal. minimal leaves out what a list doesn't need.
     */
    ObjectNode performanceNode(JsonNode perf, long now, boolean minimal) {
        long begin = begin(perf, now);
        ObjectNode n = mapper.createObjectNode();
        n.put("ID", perf.path("ID").asInt());
        ObjectNode event = n.putObject("Event");
        event.put("ID", perf.path("ID_Event").asInt());
        event.put("Name", perf.path("EventName").asText());
        n.put("ID_Event", perf.path("ID_Event").asInt());
        n.put("ID_Event_Out", perf.path("ID_Event_Out").asInt());
        n.put("EventName", perf.path("EventName").asText());
        n.put("ImageUrl", "https://static.quavania." + locality(perf) + "/Content/images/events/" + perf.path("ID").asInt() + ".png");
        n.put("Begin", begin);
        n.put("End", end(perf, now));
        n.put("FormattedDatetimeDescription", formatted(begin));
        n.put("DatetimeDescription", described(begin));
        n.put("Locality", perf.path("Locality").asText());
        n.put("OnlyWww", perf.path("OnlyWww").asBoolean());
        n.put("MaxTicketCountAllowed", perf.path("MaxTicketCountAllowed").asInt());
        n.put("TurniketCheck", perf.path("TurniketCheck").asBoolean());
        n.put("HasQuickPurchase", true);
        n.put("HasDiscounts", perf.path("Discounts").size() > 0);
        n.set("Venue", venueNode(venue(perf.path("Venue").asInt())));
        n.set("Currency", data.path("Currency").deepCopy());
        n.put("FrontId", 0);

        String state = perf.path("CurrentState").asText();
        int countdown = -1;
        if (perf.has("StartSaleInSeconds")) {
            long lead = perf.path("StartSaleInSeconds").asLong() * 1000;
            if (saleBase + lead - now > lead) {
                // the clock went back (a new test without reset): count from now
                saleBase = now;
            }
            long saleStart = saleBase + lead;
            n.put("StartSaleWWW", saleStart);
            if (now < saleStart) {
                countdown = (int) ((saleStart - now + 999) / 1000);
            } else {
                state = "Normal";
            }
        }
        n.put("CurrentState", state);
        n.put("StartSaleCountdown", countdown);
        if (minimal) {
            return n;
        }

        ArrayNode allCategories = n.putArray("PriceCategories");
        ArrayNode sectors = n.putArray("Sectors");
        for (JsonNode sector : perf.path("Sectors")) {
            ObjectNode s = sectors.addObject();
            s.put("ID", sector.path("ID").asInt());
            s.put("Name", sector.path("Name").asText());
            s.put("NSeat", sector.path("NSeat").asBoolean());
            ArrayNode categories = s.putArray("PriceCategories");
            for (JsonNode category : sector.path("PriceCategories")) {
                ObjectNode c = categories.addObject();
                c.put("ID", category.path("ID").asInt());
                c.put("Name", category.path("Name").asText());
                c.put("Price", category.path("Price").asDouble());
                c.put("Color", category.path("Color").asText());
                c.set("MandatoryServices", category.has("MandatoryServices")
                        ? category.path("MandatoryServices").deepCopy() : mapper.createArrayNode());
                allCategories.add(c.deepCopy());
            }
        }
        n.set("PickupTypes", data.path("PickupTypes").deepCopy());
        n.set("PayOptions", data.path("PayOptions").deepCopy());
        ArrayNode terms = n.putArray("SpecialTermsAcceptElements");
        for (JsonNode term : data.path("SpecialTermsAcceptElements")) {
            ObjectNode t = terms.addObject();
            t.put("Key", term.path("Key").asText());
            t.put("Checked", term.path("Checked").asBoolean());
            t.put("Required", term.path("Required").asBoolean());
            t.put("Inline", term.path("Inline").asBoolean());
            JsonNode article = article(term.path("Article").asInt());
            ObjectNode a = t.putObject("Article");
            a.put("Id", term.path("Article").asInt());
            a.put("Title", article == null ? "" : article.path("Title").asText());
        }
        return n;
    }

    ObjectNode venueNode(JsonNode venue) {
        ObjectNode v = mapper.createObjectNode();
        if (venue == null) {
            return v;
        }
        v.put("ID", venue.path("ID").asInt());
        v.put("ID_Out", venue.path("ID_Out").asInt());
        v.put("Name", venue.path("Name").asText());
        v.put("Address", venue.path("Address").asText());
        v.put("PostalCode", venue.path("PostalCode").asText());
        v.putObject("City").put("Name", venue.path("City").asText());
        v.put("Latitude", venue.path("Latitude").asDouble());
        v.put("Longitude", venue.path("Longitude").asDouble());
        return v;
    }

    /** A package of the user as ticketing/myperformances lists it: its first performance's date. */
    ObjectNode packageNode(JsonNode pack, long now) {
        JsonNode first = pack.path("Performances").path(0);
        long begin = begin(first, now);
        ObjectNode n = mapper.createObjectNode();
        n.put("ID", pack.path("ID").asInt());
        n.put("EventName", pack.path("EventName").asText());
        n.put("Begin", begin);
        n.put("End", end(first, now));
        n.put("FormattedDatetimeDescription", formatted(begin));
        n.put("DatetimeDescription", described(begin));
        n.put("Locality", pack.path("Locality").asText());
        n.put("Count", first.path("Tickets").size());
        n.put("TurniketCheck", pack.path("TurniketCheck").asBoolean());
        n.set("Venue", venueNode(venue(pack.path("Venue").asInt())));
        return n;
    }

    /** The MyTickets entries of a package, one per performance. */
    ArrayNode myTicketsNode(JsonNode pack, long now) {
        ArrayNode entries = mapper.createArrayNode();
        String symbol = data.path("Currency").path("Symbol").asText();
        for (JsonNode perf : pack.path("Performances")) {
            long begin = begin(perf, now);
            ObjectNode e = entries.addObject();
            e.put("PerformanceId", perf.path("PerformanceId").asInt());
            e.put("EventName", perf.path("EventName").asText());
            e.put("DatetimeDescription", described(begin));
            e.put("Begin", begin);
            e.put("End", end(perf, now));
            ArrayNode tickets = e.putArray("Tickets");
            for (JsonNode ticket : perf.path("Tickets")) {
                ObjectNode t = tickets.addObject();
                boolean numbered = ticket.path("SeatId").asInt() != 0;
                t.put("SeatId", ticket.path("SeatId").asInt());
                t.put("TurniketCheck", pack.path("TurniketCheck").asBoolean());
                t.put("SeatName", ticket.path("SeatName").asText());
                t.put("RowName", ticket.path("RowName").asText());
                t.put("SectorName", ticket.path("SectorName").asText());
                t.put("SeatSide", "");
                t.put("SeatDescription", numbered
                        ? "Rad " + ticket.path("RowName").asText() + ", miesto " + ticket.path("SeatName").asText()
                        : ticket.path("SectorName").asText());
                t.put("Price", money(ticket.path("Price").asDouble()));
                t.put("FormattedPrice", money(ticket.path("Price").asDouble()) + " " + symbol);
                t.put("Barcode", ticket.path("Barcode").asText());
                t.put("BarcodeType", ticket.path("BarcodeType").asText());
                if (ticket.hasNonNull("Discount")) {
                    t.put("Discount", ticket.path("Discount").asText());
                } else {
                    t.putNull("Discount");
                }
                t.put("DiscountValue", ticket.path("DiscountValue").asInt());
                t.put("CardpayNo", pack.path("CardpayNo").asText());
                t.set("OwnerInfo", pack.path("OwnerInfo").deepCopy());
            }
        }
        return entries;
    }

    static String locality(JsonNode perf) {
        return perf.path("Locality").asText().toLowerCase(Locale.ROOT);
    }
}
