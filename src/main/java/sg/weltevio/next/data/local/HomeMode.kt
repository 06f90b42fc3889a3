/*
 * The two home screen modes that HomeModeStore saves by name.
 */
package sg.weltevio.next.data.local

enum class HomeMode { LISTENER, EXPRESSER }
