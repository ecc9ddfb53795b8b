package com.belnovo.diodos.view

/**
 * Holds a latitude, a longitude and two name strings, en and zh.
 */
class Country(val lat: Double, val lon: Double, val en: String, val zh: String)
