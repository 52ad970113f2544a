/*
 * Represents one basket entry by pairing a backend record, which supplies the place id, price
 * paid, services, package items and performance data, with the chosen price category and an
 * optional seat, sector and discount. Instances come only from build. A missing seat changes the
 * results of the row, seat name, venue seat id and color lookups. Equality and hashing use the
 * place id alone.
 */
package sk.quavania.android.purchase.basket;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.Performance.MandatoryService;
import sk.quavania.android.purchase.entities.Performance.PriceCategory;
import sk.quavania.android.purchase.entities.Performance.Sector;
import sk.quavania.android.purchase.entities.basket.BasketItemBackend;
import sk.quavania.android.purchase.entities.basket.Discount;
import sk.quavania.android.purchase.entities.basket.OptionalService;
import sk.quavania.android.purchase.entities.basket.PackageItem;
import sk.quavania.android.purchase.entities.basket.Seat;
import sk.quavania.android.purchase.entities.basket.TicketService;
import sk.quavania.library.utils.Utils;

public class BasketItem
{
	@Nullable
	private Seat seat;
	@NonNull
	private PriceCategory priceCategory;
	@Nullable
	private Sector sector;
	@Nullable
	private Discount discount;
	@NonNull
	private BasketItemBackend basketItemBackend;

	private BasketItem()
	{
	}

	/**
	 * No null checks happen here, so the backend record and price category must be non-null,
	 * because the id, price and service getters dereference them without guards.
	 */
	public static BasketItem build(BasketItemBackend basketItemBackend, Seat seat, PriceCategory priceCategory, Sector sector, Discount discount)
	{
		BasketItem basketItem = new BasketItem();
		basketItem.basketItemBackend = basketItemBackend;
		basketItem.seat = seat;
		basketItem.priceCategory = priceCategory;
		basketItem.sector = sector;
		basketItem.discount = discount;

		return basketItem;
	}

	public int getId()
	{
		// The place id is also the sole key for hashCode and equals.
		return basketItemBackend.getIdPlace();
	}

	public boolean isNseat()
	{
		return seat == null;
	}

	public PriceCategory getPriceCategory()
	{
		return priceCategory;
	}

	@Nullable
	public Sector getSector()
	{
		return sector;
	}

	@Nullable
	public Discount getDiscount()
	{
		return discount;
	}

	public float getPrice()
	{
		return basketItemBackend.getPrice();
	}

	public String getPriceFormatted()
	{
		// String.valueOf on a float keeps at least one decimal, so a price of 12.0 gives "12.0"
		// followed by a space and the currency symbol from BasketController.
		return String.valueOf(getPrice()) + " " + BasketController.getCurrency().getSymbol();
	}

	public float getPriceOriginal()
	{
		// Reads the price category's price rather than the backend price, so this and getPrice can
		// differ.
		return priceCategory.getPrice();
	}

	public String getPriceOriginalFormatted()
	{
		return String.valueOf(getPriceOriginal()) + " " + BasketController.getCurrency().getSymbol();
	}

	public int getSectorColor()
	{
		if (seat != null)
		{
			return seat.getColor();
		}
		// Items without a seat use the category's color string, parsed through Utils.parseColor.
		return Utils.parseColor(priceCategory.getColor());
	}

	@NonNull
	public ArrayList<MandatoryService> getMandatoryServices()
	{
		return priceCategory.getMandatoryServices();
	}

	public ArrayList<TicketService> getMandatoryTicketServices()
	{
		return basketItemBackend.getMandatoryTicketServices();
	}

	@NonNull
	public ArrayList<OptionalService> getOptionalServices()
	{
		return basketItemBackend.getOptionalServices();
	}

	@NonNull
	public ArrayList<TicketService> getSelectedOptionalTicketServices()
	{
		return basketItemBackend.getOptionalTicketServices();
	}

	@Nullable
	public String getRowName()
	{
		if (seat != null)
		{
			return seat.getRow();
		}
		return null;
	}

	@Nullable
	public String getSeatName()
	{
		if (seat != null)
		{
			return seat.getLabel();
		}

		return null;
	}

	public int getVenueSeatId()
	{
		if (seat == null)
		{
			// Zero stands for an item without a seat.
			return 0;
		}

		return seat.getId();
	}

	@Nullable
	public String getOptionalDiscountToken()
	{
		return basketItemBackend.getOptionalDiscountToken();
	}

	public int getPerformanceId()
	{
		return basketItemBackend.getIdPerformance();
	}

	public int getPartnerDiscountId()
	{
		return basketItemBackend.getIdPartnerDiscount();
	}

	public int getSecondsElapsed()
	{
		return basketItemBackend.getSecondsElapsed();
	}

	public boolean hasPackageItems()
	{
		return basketItemBackend.hasPackageItems();
	}

	public ArrayList<PackageItem> getPackageItems()
	{
		return basketItemBackend.getPackageItems();
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, so a HashSet keeps at most one item per place id.
		return getId();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		// Two items with the same place id are equal even when their seat, category or discount
		// differ.
		return obj instanceof BasketItem && ((BasketItem) obj).getId() == getId();
	}
}
