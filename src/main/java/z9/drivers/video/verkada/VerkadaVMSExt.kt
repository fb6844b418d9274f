package z9.drivers.video.verkada

/**
 * VMS-level extension state for the Verkada driver.
 *
 * [lastApiSuccessMs] is when the Verkada API was last called successfully for
 * this VMS. While it is within the poll interval, the connection check skips
 * its API call.
 */
class VerkadaVMSExt {
    /**
     * Volatile because it is read in the connection check and written after each API call, which
     * may run on other threads.
     */
    @Volatile
    var lastApiSuccessMs = 0L
}
