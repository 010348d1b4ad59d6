// Stand-in for RxPermissions (RxJava 1 flavour): requestEach emits one Permission per name, granted as the system
// reports it for this app.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import rx.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) { this.activity = activity; }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Permission> result = new ArrayList<>();
            for (String name : permissions) {
                result.add(new Permission(
                        ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED));
            }
            return Observable.from(result);
        });
    }
}
