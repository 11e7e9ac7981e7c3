/*
 * Acts as a screenless relay. It copies the push and button extras from the intent that opened it
 * into an intent for NotificationService, starts that service, and closes itself in the same
 * onCreate.
 */
package net.oblazo.pushsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import net.oblazo.pushsdk.model.NotificationButtonModel;
import net.oblazo.pushsdk.model.PushModel;
import net.oblazo.pushsdk.service.NotificationService;

public class NotificationActivity extends Activity {

    PushModel pushModel;
    NotificationButtonModel buttonModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        // With no extras at all the service is not started. If only one key is present, the other
        // field stays null and null is put into the service intent.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("net.oblazo.pushsdk.model.PUSH_EXTRA")) {
                pushModel = (PushModel) extras.get("net.oblazo.pushsdk.model.PUSH_EXTRA");
            }
            if(extras.containsKey("net.oblazo.pushsdk.service.BUTTON_EXTRA")){
                buttonModel = (NotificationButtonModel) extras.get("net.oblazo.pushsdk.service.BUTTON_EXTRA");
            }
            Intent i = new Intent(context, NotificationService.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("net.oblazo.pushsdk.model.PUSH_EXTRA", pushModel);
            i.putExtra("net.oblazo.pushsdk.service.BUTTON_EXTRA", buttonModel);
            context.startService(i);
        }
        // Runs on every path, so the activity never stays on screen.
        finish();
    }
}
