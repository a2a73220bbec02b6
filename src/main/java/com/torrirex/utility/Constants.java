package com.torrirex.utility;

public class Constants {
    /**
     * Folder under the app's Pictures directory that holds the downloaded quotation PDFs.
     */
    public static final String MEDIA_FOLDER_QUOTATION = "Quotations";

    /**
     * File-name prefixes of the four quotation PDFs; the quotation id and ".pdf" follow.
     */
    public static final String QUOTATION_PROVISION = "Provision_";
    public static final String QUOTATION_LABOUR = "Labour_";
    public static final String QUOTATION_WORK_ORDER = "WorkOrder_";
    public static final String QUOTATION_CONTRACT_BASIS = "ContractBasis_";
}
