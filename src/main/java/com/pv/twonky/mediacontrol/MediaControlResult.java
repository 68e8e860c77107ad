/*
 * Maps native integer result codes to named constants and keeps a per-thread "last result", so a
 * caller can read why the most recent operation on its own thread failed. check() is the usual
 * entry point: it converts a code, stores it as the last result and reports whether the code is 0.
 */
package com.pv.twonky.mediacontrol;

import com.pv.nmc.tm_nmc_common_j;

import java.util.HashMap;
import java.util.Map;

public enum MediaControlResult {
  /* Generic UPnP Error Codes */
  SUCCESS(0),
  UNKNOWN_ERROR(-1),
  INVALID_INDEX(1),
  INVALID_PARAM(2),
  DEVICE_GONE(3),
  DEVICE_NOT_ACTIVATED(4),
  INVALID_DEVICE(5),
  NO_RESPONSE(6),
  BAD_RESPONSE(7),
  OUT_OF_MEMORY(8),
  NOT_FOUND(9),
  BUFFER_TOO_SMALL(10),
  POWER_DOWN(11),
  DUPLICATE(12),
  NOT_IMPLEMENTED(13),
  FAILED(14),

  /* NMC codes */
  USER_ABORTED(20),
  REJECTED_BROKEN_ACTION(21),
  OUT_OF_RESOURCES(22),
  LOST_CONNECTION(23),
  UPLOAD_RESPONSE_CODE_UNKNOWN(24),
  NO_SUPPORTED_OBJECTS(25),
  CONTEXT_AMBIGUITY(26),
  TIMEOUT(27),
  CANCELED(28),
  NOT_AVAILABLE(29),

  /*
   * NMC error results
   */
  HTTP_OK(200),
  INVALID_ARGS_RESPONSE(402),
  PRECONDITION_FAILED(412),
  INTERNAL_ERROR(500),
  ACTION_FAILED_RESPONSE(501),
  ACTION_NOT_IMPLEMENTED(602),
  TRANSITION_NOT_AVAILABLE(701),
  INVALID_CURRENT_TAG_VALUE_RESPONSE(702),
  INVALID_NEW_TAG_VALUE_RESPONSE(703),
  REQUIRED_TAG_RESPONSE(704),
  READ_ONLY_TAG_RESPONSE(705),
  PARAMETER_MISMATCH_RESPONSE(706),
  SEEK_MODE_NOT_SUPPORTED(710),
  ILLEGAL_SEEK_TARGET(711),
  BAD_METADATA_RESPONSE(712),
  RESTRICTED_PARENT_RESPONSE(713),
  ILLEGAL_MIME_TYPE(714),
  UNSUPPORTED_PLAY_SPEED(717),
  INVALID_INSTANCEID(718),
  ACCESS_DENIED(801),

  /*
   * NMC error results regarding context
   */
  CONTEXT_CLOSED(901),

  ;

  /**
   * Each thread sees only its own value, starting at SUCCESS; a result set on one thread is
   * invisible to every other thread.
   */
  private static final ThreadLocal<MediaControlResult> sLastResult = new ThreadLocal<MediaControlResult>() {
    @Override
    protected MediaControlResult initialValue() {
      return SUCCESS;
    }
  };

  private final int mCode;

  private static Map<Integer, MediaControlResult> sMap;

  /**
   * The lookup map is built on the first call from every constant. A code with no constant, such
   * as 300, becomes UNKNOWN_ERROR, so the original number is not kept.
   */
  public static MediaControlResult toResult(int result) {
    if (sMap == null) {
      sMap = new HashMap<Integer, MediaControlResult>();
      for (MediaControlResult r : values()) {
        sMap.put(r.mCode, r);
      }
    }
    MediaControlResult r = sMap.get(result);
    if (r == null) {
      r = UNKNOWN_ERROR;
    }
    tm_nmc_common_j.castBoolReturn(result);
    return r;
  }

  public static MediaControlResult getLastResult() {
    return sLastResult.get();
  }

  /**
   * Returns the previous value, and stores null as SUCCESS.
   */
  public static MediaControlResult setLastResult(MediaControlResult result) {
    MediaControlResult ret = sLastResult.get();
    sLastResult.set(result == null ? SUCCESS : result);
    return ret;
  }
  
  public static MediaControlResult clearLastResult() {
    return setLastResult(SUCCESS);
  }

  public static boolean hasErrorResult() {
    return sLastResult.get() != SUCCESS;
  }

  /**
   * Only code 0 returns true. For example, 200 is stored as HTTP_OK, yet check returns false.
   */
  public static boolean check(int result) {
    setLastResult(toResult(result));
    return result == SUCCESS.mCode;
  }

  private MediaControlResult(int code) {
    mCode = code;
  }

  public int getResultCode() {
    return mCode;
  }

}
