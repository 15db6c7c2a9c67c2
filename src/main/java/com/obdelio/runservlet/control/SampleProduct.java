package com.obdelio.runservlet.control;

public final class SampleProduct extends Product
{
	public String getVendorName() {
		return "Example Vendor SARL";
	}

	public String getVendorShortName() {
		return "ExampleVendor";
	}

	public String getProductHomeURI() {
		return "http://www.vendor.example/TEST_SERVLET/";
	}

	public String getProductName() {
		return "Test Servlet";
	}

	public String getProductShortName() {
		return "TestServlet"; // no space nor slash, no dots at the end
	}

	public String getProductNickName() {
		return "testservlet"; // short, lowercase letters
	}

	public String getProductVersion() {
		return "1.1.0";
	}

	public int getFirstCopyrightYear() {
		return 2010;
	}

	public int getLastCopyrightYear() {
		return 2010;
	}

	public String getStartedMessage(String baseURI) {
		// The result is the base URI followed by the same path segment twice, after a fixed
		// lead-in line.
		return "The URL of the \"Test Servlet\" Web application is:\n" + baseURI + "/TEST_SERVLET/TEST_SERVLET";
	}
}
