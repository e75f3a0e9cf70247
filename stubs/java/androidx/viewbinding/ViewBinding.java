// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding is not served by
// the registries reached here): what every checked-in binding class implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
