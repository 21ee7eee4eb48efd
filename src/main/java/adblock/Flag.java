package adblock;

/**
 * One flag on a site in the site-check list: what the site says about itself (and the day that
 * was read), and what was seen it do (and the day). The days may be empty.
 */
public final class Flag {
    public final String says;
    public final String saysRead;
    public final String saw;
    public final String sawDay;

    public Flag(String says, String saysRead, String saw, String sawDay) {
        this.says = says;
        this.saysRead = saysRead;
        this.saw = saw;
        this.sawDay = sawDay;
    }

    @Override
    public String toString() {
        return "Flag(says=" + says + ", saysRead=" + saysRead + ", saw=" + saw + ", sawDay=" + sawDay + ")";
    }
}
