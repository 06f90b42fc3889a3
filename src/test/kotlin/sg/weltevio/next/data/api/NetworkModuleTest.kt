package sg.weltevio.next.data.api

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which media links the share renderer sends the signed-in user's token to, on the default hosts. */
class NetworkModuleTest {
    @Test
    fun onlyTheServicesOwnHostsCountAsInternalMedia() {
        assertTrue(NetworkModule.isInternalMediaUrl("https://files.service.example/media/a.png"))
        assertFalse(NetworkModule.isInternalMediaUrl("https://files.service.example.other.test/media/a.png"))
    }
}
