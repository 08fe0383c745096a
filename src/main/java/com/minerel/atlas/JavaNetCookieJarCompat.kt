package com.minerel.atlas

import java.net.CookieHandler
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

/**
 * The client's cookie jar: hands every cookie on to the given java.net handler through okhttp's
 * own JavaNetCookieJar.
 */
class JavaNetCookieJarCompat(cookieHandler: CookieHandler) : CookieJar by JavaNetCookieJar(cookieHandler)
