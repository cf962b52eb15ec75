/*
 * Holds a fixed data string and a product identifier for each product, read back through data()
 * and productId(). getProductData maps an application product to its constant. MYSURVEYAPPLICATION
 * and MYSURVEYADMIN map directly, and every other product value falls back to MY_SURVEY.
 */
package license.format.cryptlex;

import license.ProductLicense;

public enum ProductData {
    /**
     * The first argument is the data string and the second the product id, in the constructor's
     * order.
     */
    MY_SURVEY("QzdDN0MyQzI1MzAyRTc0OEExNDJBNEEwMkY1MjgzRkU=.z6bM1Gk+Y+yFAoZpLlIQV2d66TD8RAQRSsETWR3xJhaodH9GTijmJrXGcsyBNantoDk5fS7IG2dacoUnutZdulCWfmjBkFyIsR16TD3cgihC3QWyHuf6GuRHYPgrqkPQftr64/FSTUeQ55eq+BQL5NjJqDwTKB82yM3+sevxkog25EhLVAcCBroTGm9+naZpBdqhBSQqoR690N/Cul1iYmkKH58MX2FQVpBH9yY/ghHvnPcvDEZzGRL/Evtw+mTb/qBm+a+rqUdPhjkiwpCarq7LlEFtEl415E8Q9Su4w4jF6gqWN23esIiWU0u+f6+SrifFthr9RnAJG3eLb5sP1jLCvRgIzQTTnE6WaXHsyzKFu2US+0yyH2vEWnQ5Jc39O79kd887x/HrJ0ZL5ncwPdf2iNpqkm5vsK+AGFEZaexgcVJy+9OoKN5wOOKL0ySrM+KRnXpU+b5qdzIxpVhjU3eqI2qRDo1z133d9cmuX0Y+5T8CJRC9/zAy3VrntNLbSvvx/j/kLSeCY1cLFJ7RKhKS6oclyHMJF/2YY1LxZUEWzAy6smacLh06vuO4A5zkqoOIgseTXGkfPuT0TqB0zwlf3UDTDI0GAucWQlMjsN+0mAfuCVeCOK73WZapvsoL90unUMQ/0/aCCnj+Tir152b8XjThkiwDImoi1xgN7DwglTQ1cLnrSeA9R8WS6TM6fyc+uVt6a8UAT8Eg5I/pZY/Fudwi84FWFvpbojPzeJ1IaTJPM6FEiwamt0tyBtnT3dyqcDKnAFlr6yY2QQRvjC208UvmzKbCJ+c7ByaWu8U=",
            "<MY_SURVEY_PRODUCT_ID>"),
    MY_SURVEY_ADMIN(
            "NTgzNDAyMzQzMzMyMUNEOTg0NDg0QTNBMTFEMDUxMkU=.QPnf+HpFwLBE3IdDPxQfE+VfmNRWInh6fZ9fFblWjVFTVb5U9mUrHcTrk6lEDJtwgp0KtqtZ2mEuNUDHh16C9BlrWRNXPVajfTVGYLV3r4N+IvKRSRZWFpotW8yzoJXu+Obqu+wkLNCtKpsbU9JeU1ApiC7YkQeQUngTRHAAVMKUzgcKNMCjPPdTxaMjwm7Njx8FK0qhpijGaZyMle6VcDVwcAD2zYF7vxzJt6mC7q6RronjPuaSPTFZa+dEig+eWt6AITD37wyZAfbzo1QXSeF7d0p0Feai5u3/Ck227DHlbxITN/sjiO/Y6PNYc6XN8sKGzLvblV3IKFQfqoPu05E48QVblYwfXeOgetLquxkBGT9nM6TZ5CNbCeyOiK0FXeT7YnpsA4RYVT22VRyDC6eLE7rfO4nlcAjQmFgnDdNHpJ1oivmBvilq9Nr564kXpYzb9I7kvZyyDID5p778mUAnskb8DYlDA5q6ymO2gPwHoFPz4ylPcsRgG77tjC6TC0HaB+94Hg8/zpubIlo+4KKfn6NajZ8CwChFzo0YUm2wHzu/tbe/Z1g84BiElb73wNXyh/AcfYQC49o1PMOrTaX3nwihJVPjUe6IMBOgFuQVdPBDu7fhO18tem+KnnV2wT5mkRnSUSvknAkaFeS5ViGiDzW6VwW5pFRVPFC2etKO7qqLp2kN8TGYtsUuoEQO8Vt8+7X0gkBPoSrAM6h7AQQAWWRGz+CGJ71tJtZaXMPeV8QCtT+yakKiiY6Ghj94cTOnpC1qA73JNy/vN82oJzZZlCDPvaUHMrcSfPmLaG/TexdPsAGKvjv/T4qK7v4R",
            "<MY_SURVEY_ADMIN_PRODUCT_ID>"),
    VIRTUAL_SURVEY(
            "MTlBMUMyRjFEQkMyQzg5NUI3Q0JEM0RDMEVEOTJDQTQ=.xcWdsfohGUztGOH3oyIgl88c+TeH0GuI9z1A0Vbtak3sv2eOySHloFjwH/McwErHUxB0Xx1SvZr2QjwkY/GNuSaqFeEWaAm3q2VedF3Wwoa5xrLuURlR56EPeORL/8r08cHUtRtELQTIqxgRDUiyRvNgGlQ3toJo/zADEbmW5etjBgcYqpleZHAE81Hl7EEShoIOd+l1GFpYZnaEonHq8VnzsSs43NSkZjVBfAUTm6a7pFsY3j42OcUdvR2IpF9JPse23BEplNfGbZ+4jDAg9z7PQfvwezw+an4SWIjw+HppbC+JO+eDXSMtp12sgg7f0Qz9SFguJAedTl9Udek/loDIZNKrKjc9wubSvvsDxzEIu+7zHt0CwmbuZE0urPnnr0migMJvEN9cjscmhXI0WsUOkFN1S44vEPBFr5STk+9yOW2OlcYAFH6MIcHwtZ6VvmNKSceiLcgMaS13ZgSMB7Mx/PZH5UfnfTPleBO4Ce39DzxZvaQAwzMukCXxhl7+dEv2933hnYQh5w344Sm72HIUoU/lMFQqRYt02sZdKKD1aC3b+HTIYrgWI+bLLWAGhYI+7I8dLcQzQfJFUVSSp1JONhFZw4oitHbn5s1fo0Oe4LMektkAvQvLpyHf2rtj0x/JULjteBuVsT7E11HeGigmjsJFWNKJog3oAb85bpPcLuoM7xc1cjG1WTRS6Lfuej3wnCnFN3yQqxW0iesURFWb0QlDZoQ5r73iSs4zXahOchynTQ+4Me0tctXqeIW3iRnYxlFj4Kf3mAX6G4EQ1zKbhcYg4F7321auHbeqUIM=",
            "<VIRTUAL_SURVEY_PRODUCT_ID>");

    /**
     * Both are set only by the constructor and never reassigned, so the accessors return them
     * exactly as declared.
     */
    private String data;
    private String id;

    public String data() {
        return data;
    }

    public String productId() {
        return id;
    }

    /**
     * Enum constructors are implicitly private, so the three constants here are the only
     * instances.
     */
    ProductData(String productData, String productId) {
        data = productData;
        id = productId;
    }


    /**
     * A null product throws NullPointerException, because a switch on an enum reads its ordinal.
     */
    public static ProductData getProductData(ProductLicense.Product product) {

        switch (product) {
            case MYSURVEYAPPLICATION:
                return MY_SURVEY;
            case MYSURVEYADMIN:
                return MY_SURVEY_ADMIN;
            // Any product not named above receives MY_SURVEY's data and id rather than an error.
            default:
                return MY_SURVEY;
        }

    }

}
