package sg.weltevio.next.data.api

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.data.model.LoginRequest
import sg.weltevio.next.data.model.PhoneCheckRequest
import sg.weltevio.next.data.model.SignupRequest
import sg.weltevio.next.data.model.VerifyCodeRequest
import stub.backend.BackendStandIn

/** Sign-up and password login through the app's AuthApi against the backend stand-in. */
class AuthApiStandInTest {
    private val backend = BackendStandIn()
    private var token: String? = null
    private lateinit var api: AuthApi

    @Before
    fun setUp() {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                token?.let { request.header("Authorization", "token $it") }
                chain.proceed(request.build())
            }
            .build()
        api = Retrofit.Builder()
            .baseUrl(backend.start())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun signUpThenLogInWithPasswordAndRefuseAWrongOne() = runBlocking {
        val phone = "13800000001"
        assertEquals("NEW_USER", api.checkPhone(PhoneCheckRequest(phone)).data.userStatus)
        val code = checkNotNull(backend.lastCode(phone)) { "no code in the stand-in's log" }

        val verified = api.verifyCode(VerifyCodeRequest(phone, code)).data
        assertEquals(0, verified.error)
        token = verified.token
        val source = api.signupSources().data.sources!!.first().key
        val signup = api.signup(SignupRequest(name = "小满", gender = "F", password = "password123", signupSource = source))
        assertEquals(0, signup.code)
        assertEquals("小满", signup.data.user!!.name)
        assertEquals("EXISTING_USER", api.checkPhone(PhoneCheckRequest(phone)).data.userStatus)

        api.logout()
        val stale = runCatching { api.userInfo() }.exceptionOrNull()
        assertEquals(401, (stale as HttpException).code())

        token = null
        val login = api.login(LoginRequest(phone, "password123"))
        assertEquals(0, login.data.error)
        assertEquals(signup.data.user!!.oid, login.data.user!!.oid)
        token = login.data.token
        assertEquals("小满", api.userInfo().data.user!!.name)

        token = null
        val refused = api.login(LoginRequest(phone, "wrong-password")).data
        assertNotEquals(0, refused.error)
        assertNull(refused.token)
        assertTrue(refused.msg.isNotBlank())
    }
}
