// Stand-in for the annotations of Tauri's Android runtime, the host that loads this plug-in (served by no registry here).
package app.tauri.annotation

/** Marks a plug-in method that the host calls by name with an [app.tauri.plugin.Invoke]. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

/** Marks a class that the host loads as a plug-in. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

/** Marks a class that a command's JSON arguments are parsed into. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
