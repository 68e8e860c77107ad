/*
 * Defines the integer status codes used in driver results and status JSON, and turns a code into a
 * readable label for logs. PVSuccess is the only positive code and every other code is negative.
 * The negative codes are grouped by range: general errors, HTTP and network errors in the -300s,
 * whitelist checks from -139 to -143, and DRM errors from -32 to -64 plus -81. getNameByCode maps
 * each declared constant to its own name followed by the number in parentheses.
 */
package com.pv.playready;

public class PVReturnCode {
    /**
     * The only success value. The factory compares open results against it with !=, so any other
     * number, including undeclared ones, counts as failure.
     */
    public static final int PVSuccess			= 1;
    /**
     * Generic failure. The factory also uses it as the default status before openJs() output has
     * been parsed.
     */
    public static final int PVFailure			= -1;
    public static final int PVErrCancelled		= -2;
    public static final int PVErrNoMemory		= -3;
    public static final int PVErrNotSupported 	= -4;
    public static final int PVErrArgument		= -5;
    public static final int PVErrCorrupt		= -10;
    public static final int PVErrTimeout		= -11;
    public static final int PVErrInvalidState	= -14;
    public static final int PVErrLowDiskSpace   = -25;

    /**
     * Stands apart from the DRM range, yet getNameByCode still maps it in its last case.
     */
    public static final int PVMFErrDrmClockNotSynchronized = -148;

    // https connection related error codes
    public static final int PVHttpError         = -301;
    /**
     * Transport failures sit in the -300s, separate from the DRM-level network error -43 below.
     */
    public static final int PVHttpProtocolError = -302;
    public static final int PVErrNetwork        = -303;

    // PV whiteList related error codes
    public static final int PVErrPCSWhiteListLoadError     = -139; // Failed to load the whiteList from Web
    /**
     * The whitelist codes -139 to -143 skip -141, which has no name here and formats as
     * Unknown(-141).
     */
    public static final int PVErrPCSWhiteListParseError    = -140; // Failed to parse the loaded whiteList
    public static final int PVErrPCSLicenseNotAllowed      = -142; // Server violation: the licenseURL is not in whiteList
    public static final int PVErrPCSLicenseURLNotValid     = -143; // Failed to get the licenseURL from package or via SDK

    // Drm Errors
    public static final int PVErrDrmOperationFailed        = -81;
    /**
     * The DRM block runs without gaps from -32 here down to -64, while PVErrDrmOperationFailed
     * above sits apart at -81.
     */
    public static final int PVErrDrmLicenseNotFound        = -32;
    public static final int PVErrDrmLicenseExpired         = -33;
    public static final int PVErrDrmLicenseNotYetValid     = -34;
    public static final int PVErrDrmInsufficientRights     = -35;
    public static final int PVErrDrmOutputProtectionLevel  = -36;
    public static final int PVErrDrmClockRollback          = -37;
    public static final int PVErrDrmClockError             = -38;
    public static final int PVErrDrmLicenseStoreCorrupt    = -39;
    public static final int PVErrDrmLicenseStoreInvalid    = -40;
    public static final int PVErrDrmLicenseStoreAccess     = -41;
    public static final int PVErrDrmDeviceDataAccess       = -42;
    public static final int PVErrDrmNetworkError           = -43;
    public static final int PVErrDrmDeviceIDUnavailable    = -44;
    public static final int PVErrDrmDeviceDataMismatch     = -45;
    public static final int PVErrDrmCryptoError            = -46;
    public static final int PVErrDrmLicenseNotFoundPreviewAvailable = -47;
    public static final int PVErrDrmServerError            = -48;
    public static final int PVErrDrmDomainRequired         = -49;
    public static final int PVErrDrmDomainRenewRequired    = -50;
    public static final int PVErrDrmDomainNotAMember       = -51;
    public static final int PVErrDrmDeviceNotActivated     = -52;
    public static final int PVErrDrmMeterCertNotFound      = -53;
    public static final int PVErrDrmServerServiceSpecific  = -54;
    public static final int PVErrDrmServerInternalError    = -55;
    public static final int PVErrDrmServerDeviceLimitReached   = -56;
    public static final int PVErrDrmServerUnknownMeteringID    = -57;
    public static final int PVErrDrmServerComputerLimitReached = -58;
    public static final int PVErrDrmServerProtocolVersionMismatch = -59;
    public static final int PVErrDrmServerUnknownAccountID  = -60;
    public static final int PVErrDrmServerProtocolRedirect  = -61;
    public static final int PVErrDrmLicenseRightsNotAvailable    = -62;
    public static final int PVErrDrmLicenseNotValidDomainRequired = -63;
    /**
     * A constant added after this one needs a matching case in getNameByCode, or it is reported as
     * Unknown with its number. Values must also stay distinct, because two equal constants used as
     * case labels would not compile.
     */
    public static final int PVErrDrmProvisioningFailed           = -64;

    /**
     * Builds a log label: the switch picks the constant's name as a string literal, and the code
     * is always appended. For example, -33 gives PVErrDrmLicenseExpired(-33), while 7 matches no
     * case and gives Unknown(7).
     */
    public static String getNameByCode(int aCode) {
        // Fallback kept when no case matches, which is why the switch needs no default branch.
        String ret = "Unknown";

        switch (aCode)
        {
            // Case labels are the constants themselves, so changing a value above moves the case
            // with it. The returned names are literals, however, and must be edited by hand if a
            // constant is renamed.
            case PVSuccess:
                ret = "PVSuccess";
                break;
            case PVFailure:
                ret = "PVFailure";
                break;
            case PVErrCancelled:
                ret = "PVErrCancelled";
                break;
            case PVErrNoMemory:
                ret = "PVErrNoMemory";
                break;
            case PVErrNotSupported:
                ret = "PVErrNotSupported";
                break;
            case PVErrArgument:
                ret = "PVErrArgument";
                break;
            case PVErrCorrupt:
                ret = "PVErrCorrupt";
                break;
            case PVErrTimeout:
                ret = "PVErrTimeout";
                break;
            case PVErrInvalidState:
                ret = "PVErrInvalidState";
                break;
            case PVErrLowDiskSpace:
                ret = "PVErrLowDiskSpace";
                break;
            // The cases do not follow numeric order, but a switch selects by value, so position
            // has no effect.
            case PVHttpError:
                ret = "PVHttpError";
                break;
            case PVHttpProtocolError:
                ret = "PVHttpProtocolError";
                break;
            case PVErrNetwork:
                ret = "PVErrNetwork";
                break;
            // The DRM cases follow declaration order: -81 first, then -32 down to -64.
            case PVErrDrmOperationFailed:
                ret = "PVErrDrmOperationFailed";
                break;
            case PVErrDrmLicenseNotFound:
                ret = "PVErrDrmLicenseNotFound";
                break;
            case PVErrDrmLicenseExpired:
                ret = "PVErrDrmLicenseExpired";
                break;
            case PVErrDrmLicenseNotYetValid:
                ret = "PVErrDrmLicenseNotYetValid";
                break;
            case PVErrDrmInsufficientRights:
                ret = "PVErrDrmInsufficientRights";
                break;
            case PVErrDrmOutputProtectionLevel:
                ret = "PVErrDrmOutputProtectionLevel";
                break;
            case PVErrDrmClockRollback:
                ret = "PVErrDrmClockRollback";
                break;
            case PVErrDrmClockError:
                ret = "PVErrDrmClockError";
                break;
            case PVErrDrmLicenseStoreCorrupt:
                ret = "PVErrDrmLicenseStoreCorrupt";
                break;
            case PVErrDrmLicenseStoreInvalid:
                ret = "PVErrDrmLicenseStoreInvalid";
                break;
            case PVErrDrmLicenseStoreAccess:
                ret = "PVErrDrmLicenseStoreAccess";
                break;
            case PVErrDrmDeviceDataAccess:
                ret = "PVErrDrmDeviceDataAccess";
                break;
            case PVErrDrmNetworkError:
                ret = "PVErrDrmNetworkError";
                break;
            case PVErrDrmDeviceIDUnavailable:
                ret = "PVErrDrmDeviceIDUnavailable";
                break;
            case PVErrDrmDeviceDataMismatch:
                ret = "PVErrDrmDeviceDataMismatch";
                break;
            case PVErrDrmCryptoError:
                ret = "PVErrDrmCryptoError";
                break;
            case PVErrDrmLicenseNotFoundPreviewAvailable:
                ret = "PVErrDrmLicenseNotFoundPreviewAvailable";
                break;
            case PVErrDrmServerError:
                ret = "PVErrDrmServerError";
                break;
            case PVErrDrmDomainRequired:
                ret = "PVErrDrmDomainRequired";
                break;
            case PVErrDrmDomainRenewRequired:
                ret = "PVErrDrmDomainRenewRequired";
                break;
            case PVErrDrmDomainNotAMember:
                ret = "PVErrDrmDomainNotAMember";
                break;
            case PVErrDrmDeviceNotActivated:
                ret = "PVErrDrmDeviceNotActivated";
                break;
            case PVErrDrmMeterCertNotFound:
                ret = "PVErrDrmMeterCertNotFound";
                break;
            case PVErrDrmServerServiceSpecific:
                ret = "PVErrDrmServerServiceSpecific";
                break;
            case PVErrDrmServerInternalError:
                ret = "PVErrDrmServerInternalError";
                break;
            case PVErrDrmServerDeviceLimitReached:
                ret = "PVErrDrmServerDeviceLimitReached";
                break;
            case PVErrDrmServerUnknownMeteringID:
                ret = "PVErrDrmServerUnknownMeteringID";
                break;
            case PVErrDrmServerComputerLimitReached:
                ret = "PVErrDrmServerComputerLimitReached";
                break;
            case PVErrDrmServerProtocolVersionMismatch:
                ret = "PVErrDrmServerProtocolVersionMismatch";
                break;
            case PVErrDrmServerUnknownAccountID:
                ret = "PVErrDrmServerUnknownAccountID";
                break;
            case PVErrDrmServerProtocolRedirect:
                ret = "PVErrDrmServerProtocolRedirect";
                break;
            case PVErrDrmLicenseRightsNotAvailable:
                ret = "PVErrDrmLicenseRightsNotAvailable";
                break;
            case PVErrDrmLicenseNotValidDomainRequired:
                ret = "PVErrDrmLicenseNotValidDomainRequired";
                break;
            // This is the last DRM case. The whitelist and clock cases after it come in a
            // different order from the declarations, which does not change any result.
            case PVErrDrmProvisioningFailed:
                ret = "PVErrDrmProvisioningFailed";
                break;
            case PVErrPCSWhiteListLoadError:
                ret = "PVErrPCSWhiteListLoadError";
                break;
            case PVErrPCSWhiteListParseError:
                ret = "PVErrPCSWhiteListParseError";
                break;
            case PVErrPCSLicenseNotAllowed:
                ret = "PVErrPCSLicenseNotAllowed";
                break;
            case PVErrPCSLicenseURLNotValid:
                ret = "PVErrPCSLicenseURLNotValid";
                break;
            // PVMFErrDrmClockNotSynchronized (-148) is listed last although it is declared near
            // the top.
            case PVMFErrDrmClockNotSynchronized:
                ret = "PVMFErrDrmClockNotSynchronized";
                break;
        }

        // String concatenation writes the int in decimal with its sign, e.g. Unknown(-141) or
        // PVSuccess(1).
        return ret + "(" + aCode + ")";
    }

}
