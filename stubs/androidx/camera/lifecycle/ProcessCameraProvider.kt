// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which is not served: it
// binds use cases to the one virtual back camera, which sees the scene that the host or a test sets.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
  private val camera = Camera { scene }
  private val bound = mutableSetOf<UseCase>()

  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
    for (useCase in group.useCases) {
      if (bound.add(useCase)) useCase.attach(camera)
    }
    return camera
  }

  fun unbind(vararg useCases: UseCase) {
    for (useCase in useCases) {
      if (bound.remove(useCase)) useCase.detach()
    }
  }

  companion object {
    /** What the virtual camera sees; set by the host or a test. */
    @Volatile
    @JvmStatic
    var scene: Bitmap? = null

    private val instance by lazy { ProcessCameraProvider() }

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}
