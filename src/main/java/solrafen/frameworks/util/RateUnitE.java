package solrafen.frameworks.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Exposes an enum of the rate units we might be using for measuring speed.
 * Each unit is associated with a method for converting back and forth its
 * equivalent in kbps.
 *
 */
public enum RateUnitE{

	KBPS ("Kbps"),
	MBPS ("Mbps"),
	;

	public static final RateUnitE DEFAULT = MBPS;


	/**
	 * Any unit other than MBPS, including null, is taken as kbps. The value is scaled as the
	 * decimal it prints as and then truncated, so 1.2345 Mbps gives 1234 and 32.3 Mbps gives 32300.
	 */
	public static long kbpsFromUnit(double value, RateUnitE rateUnit) {
		if (rateUnit == RateUnitE.MBPS) {
			return BigDecimal.valueOf(value).movePointRight(3).longValue();
		}
		return (long) value;
	}

	public static double kbpsToUnit(long kbps, RateUnitE rateUnit) {
		if (rateUnit == RateUnitE.MBPS) {
			return kbps / 1000.0;
		}
		return kbps;
	}

	/**
	 * Uses the default locale's separator, at most two decimals and no grouping, e.g. 1234567 kbps
	 * in MBPS gives "1234.57".
	 */
	public static String kbpsToUnitAsString(long kbps, RateUnitE rateUnit) {
		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			((DecimalFormat)nf).setDecimalSeparatorAlwaysShown(false);
		}
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		return nf.format( kbpsToUnit(kbps, rateUnit) );
	}


	private String description;


	RateUnitE(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}

}
