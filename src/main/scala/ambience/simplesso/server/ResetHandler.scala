package ambience.simplesso.server

object ResetHandler {
  // A password-reset link stays valid for one hour.
  val ResetLinkExpiryMs: Long = 3600000L
}
