// Stand-in for androidx.viewbinding's ViewBinding (the Android Gradle plugin's library, which no
// registry here serves): the interface that the generated bindings in databinding/ implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
