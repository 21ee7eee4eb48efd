/*
 * Request kinds, each with a bit mask tested against UrlRule.typeMask.
 */
package adblock;

public enum RequestType { IMAGE(0x2), STYLESHEET(0x4), SUBDOCUMENT(0x8), OTHER(0xF1), DOCUMENT(0x100); public final int mask; RequestType(int mask){this.mask=mask;} }
