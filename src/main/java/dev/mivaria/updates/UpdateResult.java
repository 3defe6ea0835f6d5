/*
 * Receives the package installer's session result. When the installer asks for user action it
 * opens the confirmation screen; otherwise it stores a message for AppUpdates to show on resume. A
 * missing status counts as a failure.
 */
package dev.mivaria.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateResult extends BroadcastReceiver {
 @Override public void onReceive(Context context, Intent intent) {
 int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
 if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
 Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
 if (confirmation != null) {
 try { context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
 catch (RuntimeException ignored) {}
 }
 }
 // Resetting next to zero lets the following resume check again right away.
 context.getSharedPreferences("native-updates", Context.MODE_PRIVATE).edit()
 .putString("result", status == PackageInstaller.STATUS_SUCCESS
 ? "Mivaria updated."
 : "Update did not finish. Reopen Mivaria to try again.")
 .putLong("next", 0)
 .apply();
 }
}
