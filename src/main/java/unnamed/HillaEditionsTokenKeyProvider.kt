package unnamed

import se.obnetor.frt.integration.EditionsTokenKeyProvider

/**
 * Both keys are fixed string values, identical for every instance.
 */
class HillaEditionsTokenKeyProvider : EditionsTokenKeyProvider {
    override fun getPrivateKey(): String = "YOUR_PRIVATE_KEY"
    override fun getPublicKey(): String = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEI0M9tz3SELip+5PtAnjk8IVG3X1WRgL/cRUjxOegfdJUFjRPzwcxBwuXfNuvo79G/UqNN0V+tUscRqtEdK1LpA=="
}
