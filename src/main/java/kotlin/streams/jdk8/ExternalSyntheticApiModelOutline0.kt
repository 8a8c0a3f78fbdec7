/*
 * Static helpers that each forward their arguments to a single constructor or method call and
 * return its result, with doNothing as the one empty body.
 */
package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture
import net.gotev.uploadservice.UploadService

// Outlined calls to platform APIs.
object ExternalSyntheticApiModelOutline0 {
    /**
     * A null classValue throws NullPointerException; ClassValue caches one computed value per class.
     */
    @JvmStatic fun getCached(classValue: ClassValue<*>?, clazz: Class<*>?): Any? = classValue!!.get(clazz)

    /**
     * The JDK accepts null for any of the three strings and builds the exception message from
     * whichever are present.
     */
    @JvmStatic fun createFileSystemException(file: String?, other: String?, reason: String?): FileSystemException = FileSystemException(file, other, reason)

    /**
     * Takes the same three nullable strings as FileSystemException, of which it is a subclass.
     */
    @JvmStatic fun createNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException = NoSuchFileException(file, other, reason)

    /**
     * The future starts incomplete, so callers must complete it themselves.
     */
    @JvmStatic fun newCompletableFuture(): CompletableFuture<Any?>? = CompletableFuture<Any?>()

    @JvmStatic fun doNothing() {
    }

    /**
     * A null service throws NullPointerException, and notificationFlags go unchanged to
     * stopForeground to decide what happens to the notification.
     */
    @JvmStatic fun stopServiceForeground(service: UploadService?, notificationFlags: Int) = service!!.stopForeground(notificationFlags)
}
