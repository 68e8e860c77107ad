package com.pv.playready;

/**
 * Progress of a license store maintenance run.
 */
public class PVLicenseStoreMaintenanceStatus {

    public int iLicensesProcessed;

    public int iTotalLicenses;

    public PVLicenseStoreMaintenanceStatus()
    {
        iLicensesProcessed = 0;
        iTotalLicenses = 0;
    }

}
