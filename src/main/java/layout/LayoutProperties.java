/*
 * A plain holder for four layout attributes, filled by CryptoHelper.parseStyleAttributes.
 */
package layout;

public final class LayoutProperties {
	public int orientation;
	public int spanCount;
	public boolean reverseLayout;
	public boolean stackFromEnd;
}
