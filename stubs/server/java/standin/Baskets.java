/*
 * Backend stand-in (stubs/server, see README.md): a replacement for the ticketing backend, which
 * can't be had. This class keeps the baskets (one per issued user token or per pseudo user GUID),
 * the seats they hold, the orders of basket/BasketBuy and the billing stand-in's paid flags, and
 * answers the basket/... endpoints and venue/SimpleVenue.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Baskets {
    /** A basket is dropped this long after its last change (BasketController.BASKET_VALIDITY_TIME). */
    static final long VALIDITY_MILLIS = 18 * 60 * 1000L;

    private final Catalog catalog;
    private final Map<String, String> logins;
    private final Map<String, Basket> baskets = new LinkedHashMap<>();
    private final List<ObjectNode> orders = new ArrayList<>();
    private int nextItemId = 90001;
    private int nextReservationId = 5001;
    private int nextOrderId = 3001;

    private static final class Basket {
        String guid;
        /** The address of the client that changed it last. */
        String client;
        int reservationId;
        long lastChange;
        int performanceId;
        final List<ObjectNode> items = new ArrayList<>();
    }

    Baskets(Catalog catalog, Map<String, String> logins) {
        this.catalog = catalog;
        this.logins = logins;
    }

    boolean markPaid(int orderId) {
        for (ObjectNode order : orders) {
            if (order.path("OrderId").asInt() == orderId) {
                order.put("Paid", true);
                return true;
            }
        }
        return false;
    }

    ObjectNode order(int orderId) {
        for (ObjectNode order : orders) {
            if (order.path("OrderId").asInt() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * The e-mail's paid orders as packages of the data file (see Catalog.packageNode): one per
     * order, its ID the order id, one ticket per bought seat at its price as sold.
     */
    List<JsonNode> paidPackages(String email) {
        List<JsonNode> packages = new ArrayList<>();
        for (ObjectNode order : orders) {
            if (!order.path("Paid").asBoolean() || !order.path("Email").asText().equalsIgnoreCase(email)) {
                continue;
            }
            ObjectNode pack = catalog.mapper.createObjectNode();
            pack.put("ID", order.path("OrderId").asInt());
            pack.putArray("OwnerInfo");
            ArrayNode performances = pack.putArray("Performances");
            for (JsonNode item : order.path("Items")) {
                JsonNode perf = catalog.performance(item.path("ID_Predstavenie").asInt());
                ObjectNode entry = (ObjectNode) Catalog.byKey(performances, "PerformanceId", perf.path("ID").asInt());
                if (entry == null) {
                    entry = performances.addObject();
                    entry.put("PerformanceId", perf.path("ID").asInt());
                    for (String key : new String[] {"EventName", "BeginDays", "BeginHour", "DurationMinutes"}) {
                        entry.set(key, perf.path(key));
                    }
                    entry.putArray("Tickets");
                }
                int seatId = item.path("ID_Miesto_Javisko").asInt();
                ObjectNode seat = seatId == 0 ? null : catalog.seat(perf, seatId);
                ObjectNode ticket = ((ArrayNode) entry.path("Tickets")).addObject();
                ticket.put("SeatId", seatId);
                ticket.put("SectorName", catalog.sector(perf, item.path("ID_Sector").asInt()).path("Name").asText());
                ticket.put("RowName", seat == null ? "" : seat.path("RowName").asText());
                ticket.put("SeatName", seat == null ? "" : seat.path("Name").asText());
                ticket.put("Price", item.path("Cena").asDouble());
                ticket.put("Barcode", "QV-" + order.path("OrderId").asInt() + "-" + (seat == null ? item.path("ID_Miesto").asInt() : seatId));
                ticket.put("BarcodeType", "qrcode");
            }
            JsonNode first = catalog.performance(performances.path(0).path("PerformanceId").asInt());
            for (String key : new String[] {"EventName", "Locality", "Venue", "TurniketCheck"}) {
                pack.set(key, first.path(key));
            }
            packages.add(pack);
        }
        return packages;
    }

    // ---- venue/SimpleVenue/{venue}/{performance} -----------------------------------------------

    Backend.Answer venue(int venueId, int perfId, long now) {
        dropExpired(now);
        JsonNode perf = catalog.performance(perfId);
        if (perf == null || perf.path("Venue").asInt() != venueId) {
            return Backend.Answer.envelope("NoRecords", null);
        }
        List<ObjectNode> seats = catalog.seats(perf);
        ArrayNode sectors = catalog.mapper.createArrayNode();
        for (JsonNode sector : perf.path("Sectors")) {
            ObjectNode s = sectors.addObject();
            s.put("ID", sector.path("ID").asInt());
            ArrayNode categories = s.putArray("PriceCategories");
            if (sector.path("NSeat").asBoolean()) {
                continue;
            }
            for (JsonNode category : sector.path("PriceCategories")) {
                ObjectNode c = categories.addObject();
                c.put("ID", category.path("ID").asInt());
                ArrayNode rows = c.putArray("Rows");
                ObjectNode row = null;
                for (ObjectNode seat : seats) {
                    if (seat.path("Sector").asInt() != sector.path("ID").asInt()
                            || seat.path("Category").asInt() != category.path("ID").asInt()) {
                        continue;
                    }
                    if (row == null || !row.path("Name").asText().equals(seat.path("RowName").asText())) {
                        row = rows.addObject();
                        row.put("Name", seat.path("RowName").asText());
                        row.put("X", 0.0);
                        row.put("Y", seat.path("RowY").asDouble());
                        row.putArray("Seats");
                    }
                    ObjectNode out = ((ArrayNode) row.get("Seats")).addObject();
                    out.put("ID", seat.path("ID").asInt());
                    out.put("Name", seat.path("Name").asText());
                    out.put("X", seat.path("X").asDouble());
                    out.put("Y", seat.path("Y").asDouble());
                    out.put("Available", !seatTaken(perf, seat.path("ID").asInt()));
                }
            }
        }
        return Backend.Answer.envelope("OK", sectors);
    }

    /**
     * At a login, the guest basket that the same client changed last becomes the user's, so that
     * a purchase started before the login goes on.
     */
    void adoptGuestBasket(String client, String token) {
        String newest = null;
        for (Map.Entry<String, Basket> entry : baskets.entrySet()) {
            if (entry.getKey().startsWith("guid:") && client.equals(entry.getValue().client)
                    && (newest == null || entry.getValue().lastChange >= baskets.get(newest).lastChange)) {
                newest = entry.getKey();
            }
        }
        if (newest != null) {
            baskets.put("token:" + token, baskets.remove(newest));
        }
    }

    // ---- basket/... ------------------------------------------------------------------------------

    Backend.Answer handle(Backend.Req r, long now) {
        String action = r.segment(1);
        if (action.equalsIgnoreCase("OrderPaid") && r.segments.size() == 3) {
            ObjectNode order = order(r.intSegment(2));
            return Backend.Answer.text(200, String.valueOf(order != null && order.path("Paid").asBoolean()));
        }
        dropExpired(now);
        String token = r.header("token");
        String key;
        String guid = r.param("pseudoUserGuid");
        if (token != null && !token.isEmpty()) {
            if (!logins.containsKey(token)) {
                return Backend.Answer.envelope("Error", null);
            }
            key = "token:" + token;
            guid = null;
        } else {
            if (guid == null || guid.isEmpty()) {
                guid = UUID.randomUUID().toString();
            }
            key = "guid:" + guid;
        }
        Basket basket = baskets.get(key);
        if (basket == null) {
            basket = new Basket();
            basket.guid = guid != null ? guid : UUID.randomUUID().toString();
            basket.reservationId = nextReservationId++;
            basket.lastChange = now;
            baskets.put(key, basket);
        }
        basket.client = r.client;

        int n = r.segments.size();
        if (action.equalsIgnoreCase("EmptyBasket") && n == 2) {
            if (basket.items.isEmpty()) {
                return answer("NoRecords", basket, now);
            }
            basket.items.clear();
            basket.lastChange = now;
            return answer("OK", basket, now);
        }
        if (action.equalsIgnoreCase("SelectSeats") && n == 6) {
            return selectSeats(basket, r.intSegment(2), r.intSegment(3), r.intSegment(4), r.intSegment(5),
                    "true".equalsIgnoreCase(r.param("emptyBasket")), now);
        }
        if (action.equalsIgnoreCase("AddSeats") && n == 4) {
            return addSeat(basket, r.intSegment(2), r.intSegment(3), now);
        }
        if (action.equalsIgnoreCase("SetNSeats") && n == 5) {
            JsonNode perf = catalog.performance(r.intSegment(2));
            JsonNode sector = perf == null ? null : catalog.sector(perf, r.intSegment(4));
            if (sector == null || !sector.path("NSeat").asBoolean() || r.intSegment(3) < 0) {
                return answer("Error", basket, now);
            }
            return setUnnumbered(basket, perf, sector, r.intSegment(3), now);
        }
        if (action.equalsIgnoreCase("RemoveSeats") && n == 3) {
            return remove(basket, r.intSegment(2), now);
        }
        if (action.equalsIgnoreCase("SetDiscount") && n == 4) {
            ObjectNode item = item(basket, r.intSegment(2));
            JsonNode perf = item == null ? null : catalog.performance(item.path("ID_Predstavenie").asInt());
            JsonNode discount = perf == null ? null : Catalog.byKey(perf.path("Discounts"), "ID_Discount", r.intSegment(3));
            if (discount == null || discount.path("ID_Price_Kategory").asInt() != item.path("ID_Price_Kategory").asInt()) {
                return answer("Error", basket, now);
            }
            clearDiscounts(item);
            item.put("ID_Discount", discount.path("ID_Discount").asInt());
            basket.lastChange = now;
            return answer("OK", basket, now);
        }
        if (action.equalsIgnoreCase("RemoveDiscount") && n == 3) {
            ObjectNode item = item(basket, r.intSegment(2));
            if (item == null) {
                return answer("Error", basket, now);
            }
            clearDiscounts(item);
            basket.lastChange = now;
            return answer("OK", basket, now);
        }
        if (action.equalsIgnoreCase("SetOptionalService") && n == 6) {
            return setOptionalService(basket, r.intSegment(2), r.intSegment(3), r.intSegment(4), r.intSegment(5), now);
        }
        if (action.equalsIgnoreCase("SetPartnerDiscount") && n == 5) {
            return setPartnerDiscount(basket, r.intSegment(2), r.segment(3), r.segment(4), now);
        }
        if (action.equalsIgnoreCase("BasketBuy") && n == 2 && r.method.equals("POST")) {
            return buy(basket, r, now);
        }
        return Backend.Answer.notFound();
    }

    private Backend.Answer selectSeats(Basket basket, int perfId, int sectorId, int categoryId, int count,
                                       boolean emptyBasket, long now) {
        JsonNode perf = catalog.performance(perfId);
        JsonNode sector = perf == null ? null : catalog.sector(perf, sectorId);
        JsonNode category = sector == null ? null : Catalog.byKey(sector.path("PriceCategories"), "ID", categoryId);
        if (category == null || count < 1) {
            return answer("Error", basket, now);
        }
        if ((emptyBasket ? 0 : countOf(basket, perfId)) + count > perf.path("MaxTicketCountAllowed").asInt()) {
            return answer("Reservation_MaxSeats_Achieved", basket, now);
        }
        if (emptyBasket && !basket.items.isEmpty()) {
            basket.items.clear();
            basket.lastChange = now;
        }
        if (sector.path("NSeat").asBoolean()) {
            return setUnnumbered(basket, perf, sector, count, now);
        }
        // best: the front-most row with `count` adjacent available seats, the run nearest its middle
        Map<String, List<ObjectNode>> rows = new LinkedHashMap<>();
        for (ObjectNode seat : catalog.seats(perf)) {
            if (seat.path("Sector").asInt() == sectorId) {
                String rowName = seat.path("RowName").asText();
                if (!rows.containsKey(rowName)) {
                    rows.put(rowName, new ArrayList<ObjectNode>());
                }
                rows.get(rowName).add(seat);
            }
        }
        List<ObjectNode> best = null;
        for (List<ObjectNode> row : rows.values()) {
            best = bestRun(perf, row, categoryId, count);
            if (best != null) {
                break;
            }
        }
        if (best == null) {
            return answer("NoRecords", basket, now);
        }
        for (ObjectNode seat : best) {
            addItem(basket, perf, sector, category, seat.path("ID").asInt());
        }
        basket.lastChange = now;
        return answer("OK", basket, now);
    }

    private List<ObjectNode> bestRun(JsonNode perf, List<ObjectNode> row, int categoryId, int count) {
        List<ObjectNode> best = null;
        double bestDistance = Double.MAX_VALUE;
        double middle = (row.size() - 1) / 2.0;
        for (int start = 0; start + count <= row.size(); start++) {
            boolean free = true;
            for (int i = start; i < start + count && free; i++) {
                ObjectNode seat = row.get(i);
                free = seat.path("Category").asInt() == categoryId
                        && !seatTaken(perf, seat.path("ID").asInt());
            }
            double distance = Math.abs(start + (count - 1) / 2.0 - middle);
            if (free && distance < bestDistance) {
                bestDistance = distance;
                best = new ArrayList<>(row.subList(start, start + count));
            }
        }
        return best;
    }

    private Backend.Answer addSeat(Basket basket, int perfId, int seatId, long now) {
        JsonNode perf = catalog.performance(perfId);
        ObjectNode seat = perf == null ? null : catalog.seat(perf, seatId);
        if (seat == null || seatTaken(perf, seatId)) {
            return answer("Error", basket, now);
        }
        if (countOf(basket, perfId) + 1 > perf.path("MaxTicketCountAllowed").asInt()) {
            return answer("Reservation_MaxSeats_Achieved", basket, now);
        }
        JsonNode sector = catalog.sector(perf, seat.path("Sector").asInt());
        addItem(basket, perf, sector, catalog.category(perf, seat.path("Category").asInt()), seatId);
        basket.lastChange = now;
        return answer("OK", basket, now);
    }

    /** Sets the basket's count of unnumbered seats of the sector (its first price category). */
    private Backend.Answer setUnnumbered(Basket basket, JsonNode perf, JsonNode sector, int count, long now) {
        int perfId = perf.path("ID").asInt();
        int sectorId = sector.path("ID").asInt();
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode item : basket.items) {
            if (item.path("ID_Predstavenie").asInt() == perfId && item.path("ID_Sector").asInt() == sectorId) {
                mine.add(item);
            }
        }
        if (countOf(basket, perfId) - mine.size() + count > perf.path("MaxTicketCountAllowed").asInt()) {
            return answer("Reservation_MaxSeats_Achieved", basket, now);
        }
        int free = sector.path("Capacity").asInt() - unnumberedTaken(perfId, sectorId);
        if (count - mine.size() > free) {
            return answer("NoRecords", basket, now);
        }
        for (int i = mine.size(); i < count; i++) {
            addItem(basket, perf, sector, sector.path("PriceCategories").path(0), 0);
        }
        for (int i = mine.size() - 1; i >= count; i--) {
            basket.items.remove(mine.get(i));
        }
        if (count != mine.size()) {
            basket.lastChange = now;
        }
        return answer("OK", basket, now);
    }

    /** Removes the basket item with that id, or the optional service line with that id. */
    private Backend.Answer remove(Basket basket, int id, long now) {
        for (Iterator<ObjectNode> it = basket.items.iterator(); it.hasNext(); ) {
            ObjectNode item = it.next();
            if (item.path("ID_Miesto").asInt() == id) {
                it.remove();
                basket.lastChange = now;
                return answer("OK", basket, now);
            }
            ArrayNode services = (ArrayNode) item.get("Services");
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).path("ID_Miesto").asInt() == id && services.get(i).path("Optional").asBoolean()) {
                    services.remove(i);
                    basket.lastChange = now;
                    return answer("OK", basket, now);
                }
            }
        }
        return answer("Error", basket, now);
    }

    private Backend.Answer setOptionalService(Basket basket, int itemId, int perfService, int categoryService,
                                              int sectorService, long now) {
        ObjectNode item = item(basket, itemId);
        JsonNode perf = item == null ? null : catalog.performance(item.path("ID_Predstavenie").asInt());
        JsonNode offered = null;
        for (JsonNode service : perf == null ? catalog.mapper.createArrayNode() : perf.path("OptionalServices")) {
            if (service.path("ID_Predstavenie_Sluzba").asInt() == perfService
                    && service.path("ID_Kategoria_Sluzba").asInt() == categoryService
                    && service.path("ID_Sektor_Sluzba").asInt() == sectorService) {
                offered = service;
            }
        }
        if (offered == null) {
            return answer("Error", basket, now);
        }
        ArrayNode services = (ArrayNode) item.get("Services");
        for (JsonNode line : services) {
            if (line.path("ID_Predstavenie_Sluzba").asInt() == perfService) {
                return answer("OK", basket, now);
            }
        }
        ObjectNode line = services.addObject();
        line.put("ID_Miesto", nextItemId++);
        line.put("Optional", true);
        line.put("Name", offered.path("Name").asText());
        line.put("Cena", offered.path("Cena").asDouble());
        line.put("ID_Predstavenie_Sluzba", perfService);
        basket.lastChange = now;
        return answer("OK", basket, now);
    }

    private Backend.Answer setPartnerDiscount(Basket basket, int projectId, String code, String itemIds, long now) {
        List<ObjectNode> items = new ArrayList<>();
        for (String id : itemIds.split(",")) {
            ObjectNode item = item(basket, Backend.Req.toInt(id.trim()));
            if (item == null) {
                return answer("Error", basket, now);
            }
            items.add(item);
        }
        for (ObjectNode item : items) {
            JsonNode perf = catalog.performance(item.path("ID_Predstavenie").asInt());
            JsonNode project = Catalog.byKey(perf.path("PartnerDiscounts"), "ID_Projekt", projectId);
            if (project == null || !project.path("Code").asText().equalsIgnoreCase(code)) {
                return answer("Error", basket, now);
            }
        }
        for (ObjectNode item : items) {
            clearDiscounts(item);
            item.put("AkciaToken", code);
            item.put("ID_PZ_Discount", projectId);
        }
        basket.lastChange = now;
        return answer("OK", basket, now);
    }

    private Backend.Answer buy(Basket basket, Backend.Req r, long now) {
        JsonNode body;
        try {
            body = catalog.mapper.readTree(r.body);
        } catch (IOException e) {
            return Backend.Answer.envelope("Error", null);
        }
        String reservation = r.param("tmpIDRezervacia");
        String email = body == null ? "" : body.path("Email").asText("").trim();
        if (body == null || basket.items.isEmpty() || email.isEmpty()
                || reservation != null && Backend.Req.toInt(reservation) != basket.reservationId
                || !has(catalog.data.path("PayOptions"), body.path("CardPayOptionId").asText())
                || !has(catalog.data.path("PickupTypes"), body.path("PickupTypeId").asText())) {
            return Backend.Answer.envelope("Error", null);
        }
        for (JsonNode term : catalog.data.path("SpecialTermsAcceptElements")) {
            if (term.path("Required").asBoolean()
                    && !body.path("SpecialTermsAcceptElements").path(term.path("Key").asText()).asBoolean()) {
                return Backend.Answer.envelope("Error", null);
            }
        }
        Set<Integer> perfIds = new LinkedHashSet<>();
        for (ObjectNode item : basket.items) {
            perfIds.add(item.path("ID_Predstavenie").asInt());
        }
        for (int perfId : perfIds) {
            int ordered = 0;
            for (ObjectNode order : orders) {
                if (order.path("Email").asText().equalsIgnoreCase(email)) {
                    for (JsonNode item : order.path("Items")) {
                        ordered += item.path("ID_Predstavenie").asInt() == perfId ? 1 : 0;
                    }
                }
            }
            if (ordered + countOf(basket, perfId) > catalog.performance(perfId).path("MaxTicketCountAllowed").asInt()) {
                return Backend.Answer.envelope("Reservation_MaxSeats_Achieved", null);
            }
        }
        ObjectNode order = catalog.mapper.createObjectNode();
        int orderId = nextOrderId++;
        order.put("OrderId", orderId);
        order.put("Email", email);
        order.put("Paid", false);
        order.put("PayOption", body.path("CardPayOptionId").asText());
        ArrayNode items = order.putArray("Items");
        double total = 0;
        for (ObjectNode item : basket.items) {
            ObjectNode copy = itemNode(item, basket, now);
            items.add(copy);
            total += copy.path("Cena").asDouble();
        }
        order.put("Total", total);
        orders.add(order);
        basket.items.clear();
        basket.lastChange = now;

        String locality = Catalog.locality(catalog.performance(perfIds.iterator().next()));
        ObjectNode data = catalog.mapper.createObjectNode();
        data.put("UrlToPay", Backend.baseUrl() + "/hosts/www.quavania." + locality + "/Payment/" + orderId);
        data.put("OrderId", orderId);
        return Backend.Answer.envelope("OK", data);
    }

    // ---- state ---------------------------------------------------------------------------

    private void dropExpired(long now) {
        for (Iterator<Basket> it = baskets.values().iterator(); it.hasNext(); ) {
            if (now - it.next().lastChange > VALIDITY_MILLIS) {
                it.remove();
            }
        }
    }

    private boolean seatTaken(JsonNode perf, int seatId) {
        int perfId = perf.path("ID").asInt();
        for (JsonNode sold : perf.path("SoldSeats")) {
            if (sold.asInt() == seatId) {
                return true;
            }
        }
        for (ObjectNode order : orders) {
            for (JsonNode item : order.path("Items")) {
                if (item.path("ID_Predstavenie").asInt() == perfId && item.path("ID_Miesto_Javisko").asInt() == seatId) {
                    return true;
                }
            }
        }
        for (Basket basket : baskets.values()) {
            for (ObjectNode item : basket.items) {
                if (item.path("ID_Predstavenie").asInt() == perfId && item.path("ID_Miesto_Javisko").asInt() == seatId) {
                    return true;
                }
            }
        }
        return false;
    }

    private int unnumberedTaken(int perfId, int sectorId) {
        int taken = 0;
        List<JsonNode> all = new ArrayList<>();
        for (ObjectNode order : orders) {
            for (JsonNode item : order.path("Items")) {
                all.add(item);
            }
        }
        for (Basket basket : baskets.values()) {
            all.addAll(basket.items);
        }
        for (JsonNode item : all) {
            if (item.path("ID_Predstavenie").asInt() == perfId && item.path("ID_Sector").asInt() == sectorId) {
                taken++;
            }
        }
        return taken;
    }

    private static int countOf(Basket basket, int perfId) {
        int count = 0;
        for (ObjectNode item : basket.items) {
            count += item.path("ID_Predstavenie").asInt() == perfId ? 1 : 0;
        }
        return count;
    }

    private static ObjectNode item(Basket basket, int itemId) {
        for (ObjectNode item : basket.items) {
            if (item.path("ID_Miesto").asInt() == itemId) {
                return item;
            }
        }
        return null;
    }

    private static boolean has(JsonNode options, String id) {
        for (JsonNode option : options) {
            if (option.path("ID").asText().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static void clearDiscounts(ObjectNode item) {
        item.put("ID_Discount", 0);
        item.putNull("AkciaToken");
        item.put("ID_PZ_Discount", 0);
    }

    /** A new basket item; the category's mandatory services become its fixed service lines. */
    private void addItem(Basket basket, JsonNode perf, JsonNode sector, JsonNode category, int seatId) {
        ObjectNode item = catalog.mapper.createObjectNode();
        item.put("ID_Miesto", nextItemId++);
        item.put("ID_Predstavenie", perf.path("ID").asInt());
        item.put("ID_Miesto_Javisko", seatId);
        item.put("ID_Price_Kategory", category.path("ID").asInt());
        item.put("ID_Sector", sector.path("ID").asInt());
        clearDiscounts(item);
        ArrayNode services = item.putArray("Services");
        for (JsonNode mandatory : category.path("MandatoryServices")) {
            ObjectNode line = services.addObject();
            line.put("ID_Miesto", nextItemId++);
            line.put("Optional", false);
            line.put("Name", mandatory.path("Name").asText());
            line.put("Cena", mandatory.path("Price").asDouble());
        }
        basket.items.add(item);
        basket.performanceId = perf.path("ID").asInt();
    }

    // ---- answers -------------------------------------------------------------------------

    private Backend.Answer answer(String status, Basket basket, long now) {
        ObjectNode n = catalog.mapper.createObjectNode();
        ArrayNode items = n.putArray("Items");
        Set<Integer> perfIds = new LinkedHashSet<>();
        for (ObjectNode item : basket.items) {
            items.add(itemNode(item, basket, now));
            perfIds.add(item.path("ID_Predstavenie").asInt());
        }
        if (perfIds.isEmpty() && basket.performanceId != 0) {
            perfIds.add(basket.performanceId);
        }
        n.put("PseudoUserGuid", basket.guid);
        n.put("TmpIDRezervacia", basket.reservationId);
        ArrayNode discounts = n.putArray("Discounts");
        ArrayNode partners = n.putArray("PartnerDiscounts");
        for (int perfId : perfIds) {
            JsonNode perf = catalog.performance(perfId);
            for (JsonNode discount : perf.path("Discounts")) {
                discounts.add(discount.deepCopy());
            }
            for (JsonNode project : perf.path("PartnerDiscounts")) {
                ObjectNode p = partners.addObject();
                p.put("ID_Projekt", project.path("ID_Projekt").asInt());
                p.put("Name", project.path("Name").asText());
            }
        }
        return Backend.Answer.envelope(status, n);
    }

    /** The item as answered: price after its discount, seconds since the basket's last change. */
    private ObjectNode itemNode(ObjectNode item, Basket basket, long now) {
        JsonNode perf = catalog.performance(item.path("ID_Predstavenie").asInt());
        JsonNode category = catalog.category(perf, item.path("ID_Price_Kategory").asInt());
        double percent = 0;
        if (item.path("ID_Discount").asInt() != 0) {
            percent = Catalog.byKey(perf.path("Discounts"), "ID_Discount", item.path("ID_Discount").asInt()).path("Percent").asDouble();
        } else if (item.path("ID_PZ_Discount").asInt() != 0) {
            percent = Catalog.byKey(perf.path("PartnerDiscounts"), "ID_Projekt", item.path("ID_PZ_Discount").asInt()).path("Percent").asDouble();
        }
        ObjectNode n = item.deepCopy();
        n.put("Cena", Math.round(category.path("Price").asDouble() * (100 - percent)) / 100.0);
        n.put("SecondsElapsed", (int) ((now - basket.lastChange) / 1000));
        n.set("OptionalServices", perf.has("OptionalServices") ? perf.path("OptionalServices").deepCopy() : catalog.mapper.createArrayNode());
        ArrayNode packageItems = n.putArray("SeasonTickets");
        for (JsonNode season : category.path("SeasonTickets")) {
            long begin = Catalog.begin(season, now);
            ObjectNode p = packageItems.addObject();
            p.put("Event_name", season.path("Event_name").asText());
            p.put("Begin", begin);
            p.put("FormattedDatetimeDescription", Catalog.formatted(begin));
            p.put("Price", season.path("Price").asDouble());
        }
        return n;
    }
}
