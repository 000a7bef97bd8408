/*
 * Turns Firebase data messages into notifications and side effects: each message must carry cmd,
 * msg and sender keys, and only sender "server" is acted on. The cmd value picks a branch, and msg
 * is a pipe-separated field list whose layout depends on that branch. The attendance branch starts
 * an AvatarLoader with a label, a formatted time and an employee id, and may start the GPS
 * service; the confirmation and shift-swap branches build localized text from resources and pass
 * it to AppUtils.showNotification. Any exception while parsing, such as a missing field or a bad
 * number, is caught and printed, which ends handling of that message.
 */
package com.galvinor.employee.firebase;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.inheriten.AvatarLoader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @SuppressLint("WrongThread")
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Notification-only messages with an empty data map skip every branch.
        if (remoteMessage.getData().size() > 0) {
            try {
                Map<String, String> params = remoteMessage.getData();
                String cmd = params.get("cmd");
                String msg = params.get("msg");
                String sender = params.get("sender");

                // All three keys are required; a message missing any of them is ignored without
                // error.
                if (sender == null || cmd == null || msg == null) return;

                // The comparison ignores case, so "Server" or "SERVER" also match; every other
                // sender is ignored.
                if (sender.equalsIgnoreCase("server")) {
                    // notifikasi absen masuk
                    if (cmd.equalsIgnoreCase("info_absen_masuk")) {
                        // Layout is id|direction|datetime, e.g. "12|m|<datetime>" gives pegawaiId
                        // 12 and the masuk label; a non-numeric id throws NumberFormatException,
                        // caught below.
                        String[] smsg = msg.split("\\|");
                        int pegawaiId = Integer.valueOf(smsg[0]);
                        // Only "m" (any case) selects umum_label_masuk; every other direction
                        // value gets umum_label_keluar.
                        String label = smsg[1].equalsIgnoreCase("m") ?
                                getResources().getString(R.string.umum_label_masuk) :
                                getResources().getString(R.string.umum_label_keluar);
                        String datetime = smsg[2];

                        AvatarLoader avatarLoader = new AvatarLoader(this, label,
                                AppUtils.formatCompactDateTime(getApplicationContext(), datetime),
                                pegawaiId);
                        // The "load" argument is passed only on the thread-pool path; the older
                        // path calls execute() with no arguments.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            avatarLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "load");
                        } else {
                            avatarLoader.execute();
                        }

                        // The GPS service starts only for direction "m", and only after the loader
                        // has been launched.
                        if (smsg[1].equalsIgnoreCase("m")) {
                            AppUtils.startGpsService(this);
                        }
                    } else if (cmd.equalsIgnoreCase("konfirmasi")) {

                        // notifikasi konfirmasi
                        String[] smsg = msg.split("\\|");
                        // Layout is type|field|status|text; field index 1 is not read. E.g.
                        // "logabsen|x|v|Done" gives the notifikasi_logabsen title, the
                        // notifikasi_logabsen_v status and "Done" as body. Fewer than four fields
                        // throws, caught below.
                        String jenis = smsg[0];
                        String status = smsg[2];

                        // "Unknown" stays for an unrecognized type or status, so the notification
                        // still appears, e.g. titled "Unknown: Unknown".
                        String textTitle = "Unknown", textStatus = "Unknown",
                                textMessage = smsg[3];
                        if (jenis.equalsIgnoreCase("ijintidakmasuk")) {
                            textTitle = getResources().getString(R.string.notifikasi_ijintidakmasuk);
                        } else if (jenis.equalsIgnoreCase("logabsen")) {
                            textTitle = getResources().getString(R.string.notifikasi_logabsen);
                        }

                        // status
                        if (jenis.equalsIgnoreCase("ijintidakmasuk")) {
                            if (status.equalsIgnoreCase("a")) {
                                textStatus = getResources().getString(R.string.notifikasi_ijintidakmasuk_a);
                            } else if (status.equalsIgnoreCase("na")) {
                                textStatus = getResources().getString(R.string.notifikasi_ijintidakmasuk_na);
                            } else if (status.equalsIgnoreCase("c")) {
                                textStatus = getResources().getString(R.string.notifikasi_ijintidakmasuk_c);
                            }

                        } else if (jenis.equalsIgnoreCase("logabsen")) {
                            if (status.equalsIgnoreCase("v")) {
                                textStatus = getResources().getString(R.string.notifikasi_logabsen_v);
                            } else if (status.equalsIgnoreCase("na")) {
                                textStatus = getResources().getString(R.string.notifikasi_logabsen_na);
                            } else if (status.equalsIgnoreCase("c")) {
                                textStatus = getResources().getString(R.string.notifikasi_logabsen_c);
                            }
                        }

                        // The title joins both parts with ": ", e.g. "<type title>: <status
                        // text>".
                        AppUtils.showNotification(this, textTitle + ": " + textStatus,
                                textMessage, null);
                    } else if (cmd.equalsIgnoreCase("tukarshift_konfirmasi")) {
                        // tukar shift baru (meminta tukar shift)
                        AppUtils.showNotification(this, getResources().getString(R.string.tukarshift_notification_title),
                                getResources().getString(R.string.tukarshift_notification_message) + " " + msg,
                                null);
                    } else if (cmd.equalsIgnoreCase("tukarshift_status")) {
                        // Layout is tanggal|status; unlike the konfirmasi branch, an unrecognized
                        // status leaves both strings empty.
                        String[] smsg = msg.split("\\|");
                        String tanggal = smsg[0];
                        String status = smsg[1];

                        String notificationTitle = "", notificationMessage = "";

                        if (status.equalsIgnoreCase("cancel")) {
                            notificationTitle = getResources().getString(R.string.tukarshift_notification_title_dibatalkan);
                            notificationMessage = getResources().getString(R.string.tukarshift_notification_message_dibatalkan) + " " + tanggal;
                        } else if (status.equalsIgnoreCase("approve")) {
                            notificationTitle = getResources().getString(R.string.tukarshift_notification_title_diterima);
                            notificationMessage = getResources().getString(R.string.tukarshift_notification_message_diterima) + " " + tanggal;
                        } else if (status.equalsIgnoreCase("decline")) {
                            notificationTitle = getResources().getString(R.string.tukarshift_notification_title_ditolak);
                            notificationMessage = getResources().getString(R.string.tukarshift_notification_message_ditolak) + " " + tanggal;
                        }

                        // An unknown status such as "pending" left both strings empty, so no
                        // notification is shown for it.
                        if (!notificationTitle.equalsIgnoreCase("") &&
                                !notificationMessage.equalsIgnoreCase("")) {
                            AppUtils.showNotification(this, notificationTitle,
                                    notificationMessage, null);
                        }
                    }
                }
            } catch (Exception e) {
                // The catch covers every branch, so a failure in one message never escapes the
                // service callback.
                e.printStackTrace();
            }
        }
    }
}
