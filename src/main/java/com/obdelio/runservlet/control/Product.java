package com.obdelio.runservlet.control;

import java.net.URL;

/**
 * RunServlet control object describing the product.
 */
public abstract class Product
{
    /**
     * @exclude
     */
    public Product()
    {}

    /**
     * Vendor name.
     */
    public abstract String getVendorName();

    /**
     * Vendor short name.
     */
    public abstract String getVendorShortName();

    /**
     * Product home URI.
     */
    public abstract String getProductHomeURI();

    /**
     * Product name.
     */
    public abstract String getProductName();

    /**
     * Product short name.
     */
    public abstract String getProductShortName();

    /**
     * Product "nick name".
     */
    public abstract String getProductNickName();

    /**
     * Product version.
     */
    public abstract String getProductVersion();

    /**
     * Same as "getProductName() + ' ' + getProductVersion()".
     */
    public String getProductNameWithVersion()
    {
        // For example, name "Name" and version "1.2" give "Name 1.2".
        return (new StringBuilder()).
            append(getProductName()).append(' ').
            append(getProductVersion()).toString();
    }

    /**
     * First copyright year of the product.
     */
    public abstract int getFirstCopyrightYear();

    /**
     * Last copyright year of the product.
     */
    public abstract int getLastCopyrightYear();

    /**
     * PNG logo for the product.
     */
    public URL getProductLogoURL()
    {
        // The resource is resolved in Product's package, so subclasses get this logo unless they
        // override the method. The result is null if the resource is absent.
        return Product.class.getResource("obdelio_logo.png");
    }

    /**
     * Message for the started Web applications.
     *
     * @param wars the WAR files which have been loaded
     * @return <code>null</code> by default
     */
    public String getStartedMessage(String wars)
    {
        // Subclasses override this to supply a message. Null means no message.
        return null;
    }
}
