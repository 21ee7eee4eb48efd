package adblock;

/**
 * What a presence passport says: this phone has used site since a day (UTC yyyy-MM-dd), under an
 * optional name and member code, signed at issuedAt (Unix seconds). AppUtils.buildPassportToken
 * signs it.
 */
public final class PassportClaims {
    public final String host;
    public final String name;
    public final String since;
    public final String code;
    public final long issuedAt;

    public PassportClaims(String host, String name, String since, String code, long issuedAt) {
        this.host = host;
        this.name = name;
        this.since = since;
        this.code = code;
        this.issuedAt = issuedAt;
    }

    @Override
    public String toString() {
        return "PassportClaims(host=" + host + ", name=" + name + ", since=" + since + ", code=" + code
                + ", issuedAt=" + issuedAt + ")";
    }
}
