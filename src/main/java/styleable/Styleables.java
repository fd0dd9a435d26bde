/*
 * Exposes the Layout styleable's attribute ids for reading styled attributes.
 */
package styleable;

import org.fenvenor.app.R;

public final class Styleables {
	/** The Layout styleable of res/values/attrs.xml. */
	public static final int[] LAYOUT = R.styleable.Layout;
}
