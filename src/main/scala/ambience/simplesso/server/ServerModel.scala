/*
 * Keys and values of the SSO state maps: Code is a bare String, and the rest are case classes
 * compared field by field.
 */
package ambience.simplesso.server

object ServerModel {
  type Code = String

  case class Cookie(name: String, value: String)
  case class CookieRnd(cookie: Cookie, rnd: String)
  case class AccessToken(token: String)
  case class UserInfo(user: String, name: String, email: String)
  case class CodeRequest(clientId: String, redirectUri: String, state: String)
  case class ResetConfirmation(user: String)
}
