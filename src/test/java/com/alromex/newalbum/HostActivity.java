package com.alromex.newalbum;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * The host's part with an activity's managed dialogs, as Android does it and Robolectric's
 * activity does not: showDialog prepares a dialog on every show, not only when it creates it, and
 * removeDialog dismisses the dialog before it forgets it. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    private Dialog dialog(int id) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        return dialogs.get(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialog(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = dialog(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
