// Stand-in for the wiki server's API.
package com.atlassian.license;

/** A product licence, as issued to an organisation. */
public class License {
    private final String product;
    private final String organisation;

    License(String product, String organisation) {
        this.product = product;
        this.organisation = organisation;
    }

    public String getProduct() {
        return product;
    }

    public String getOrganisation() {
        return organisation;
    }
}
