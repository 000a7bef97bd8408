/*
 * Holds every server endpoint URL the app uses, each built once when the class initializes by
 * appending a path to a base URL. The base comes from the employee.api system property when it is
 * set and from a built-in default otherwise. Because the fields are static finals, the property
 * must be set before the class is first touched; setting it later leaves the built URLs unchanged.
 */
package com.galvinor.employee.helper;

public final class ApiEndpoints {
    private static String buildUrl(String endpoint) {
        // Plain concatenation: base "B" and "/auth/pegawai" give "B/auth/pegawai", so a base
        // ending in "/" produces a double slash.
        return System.getProperty("employee.api", "https://api.attendance.example/v321") + endpoint;
    }

    /**
     * Base of the /auth/pegawai group; TokenRegistrar sends its PUT here, and refresh, login and
     * logout are subpaths of it.
     */
    public static final String authPegawai = buildUrl("/auth/pegawai");
    public static final String authRefresh = buildUrl("/auth/pegawai/refresh");
    public static final String authLogin = buildUrl("/auth/pegawai/login");
    public static final String authLogout = buildUrl("/auth/pegawai/logout");

    public static final String forgetPassword = buildUrl("/forgetpwd/pegawai");
    public static final String changePassword = buildUrl("/pegawai/changepwd");

    public static final String pegawaiPhoto = buildUrl("/pegawai/foto");

    /**
     * Dashboard endpoints share the /dashboard-pegawai prefix, which confirmFull, reportPdf,
     * dashboard, payrollPosting and salarySlip below also use.
     */
    public static final String holidayUrl = buildUrl("/dashboard-pegawai/harilibur");
    public static final String lateUrl = buildUrl("/dashboard-pegawai/terlambat");
    public static final String absentUrl = buildUrl("/dashboard-pegawai/tidakmasuk");
    public static final String workHoursUrl = buildUrl("/dashboard-pegawai/jamkerja");

    /**
     * Permit paths extend /ijintidakmasuk, the same word MessagingService matches as a
     * confirmation type.
     */
    public static final String permitAbsence = buildUrl("/ijintidakmasuk");
    public static final String permitAttachmentFromPegawai = buildUrl("/ijintidakmasuk/lampiran/frompegawai");
    public static final String permitAttachmentFromUser = buildUrl("/ijintidakmasuk/lampiran/fromuser");
    public static final String permitFromPegawai = buildUrl("/ijintidakmasuk/frompegawai");
    public static final String permitPrepareAdd = buildUrl("/ijintidakmasuk/prepare_add");
    public static final String permitPrepareEdit = buildUrl("/ijintidakmasuk/prepare_edit");

    public static final String confirmFull = buildUrl("/dashboard-pegawai/konfirmasi_lengkap");
    /**
     * The /logabsen path matches the logabsen confirmation type handled in MessagingService.
     */
    public static final String attendanceLog = buildUrl("/logabsen");

    public static final String shiftSchedule = buildUrl("/jadwalshift");
    /**
     * postShiftPosting and extraCommand are the two endpoints under /cmd.
     */
    public static final String postShiftPosting = buildUrl("/cmd/posting_perpegawai");

    /**
     * The only endpoint under /dashboard-user rather than /dashboard-pegawai.
     */
    public static final String attendanceRecap = buildUrl("/dashboard-user/rekapabsenperid");

    /**
     * Shift-swap paths extend /jadwalshifttukar; the frompegawai subpaths cover the count, the
     * monthly list and the status change, and the prepare steps are separate.
     */
    public static final String shiftSwap = buildUrl("/jadwalshifttukar");
    public static final String shiftSwapCount = buildUrl("/jadwalshifttukar/frompegawai/getjumlah");
    public static final String shiftSwapPerMonth = buildUrl("/jadwalshifttukar/frompegawai/perbulan");
    public static final String shiftSwapStatus = buildUrl("/jadwalshifttukar/frompegawai/ubahstatus");
    public static final String shiftSwapStep1 = buildUrl("/jadwalshifttukar/prepare_step1");
    public static final String shiftSwapStep2 = buildUrl("/jadwalshifttukar/prepare_step2");

    public static final String confirmationFlag = buildUrl("/konfirmasi_flag");

    public static final String reportPdf = buildUrl("/dashboard-pegawai/laporan/pdf");
    public static final String dashboard = buildUrl("/dashboard-pegawai");

    public static final String reasonInOut = buildUrl("/alasanmasukkeluar");
    public static final String trackerPending = buildUrl("/tracker/pending");
    public static final String trackerCheck = buildUrl("/tracker/check");

    public static final String appVersion = buildUrl("/etc/versi/employee");

    public static final String companyLogo = buildUrl("/perusahaan/logo/employee_app");

    public static final String machineAttach = buildUrl("/mesin/attach_from_employee");

    public static final String removeAds = buildUrl("/pegawai/removeads");

    public static final String payrollPosting = buildUrl("/dashboard-pegawai/getpayrollposting");
    public static final String salarySlip = buildUrl("/dashboard-pegawai/slipgaji");

    public static final String extraCommand = buildUrl("/cmd/extra");
}
