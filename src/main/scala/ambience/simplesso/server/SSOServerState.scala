/*
 * Declares the server's single sign-on state as five maps, each with get, set and delete returning
 * a monix Task. They hold user info by cookie and by access token, a cookie by code, a code
 * request by cookie-plus-random, and a reset confirmation by code.
 */
package ambience.simplesso.server

import monix.eval.Task

import ServerModel._

trait SSOServerState {
  def getUserInfo(c: Cookie): Task[Option[UserInfo]]
  def setUserInfo(c: Cookie, info: UserInfo): Task[Unit]
  def deleteUserInfo(c: Cookie): Task[Unit]

  /**
   * These overload the cookie methods, and the argument's type selects which of the two user-info
   * maps is used.
   */
  def getUserInfo(tok: AccessToken): Task[Option[UserInfo]]
  def setUserInfo(tok: AccessToken, info: UserInfo): Task[Unit]
  def deleteUserInfo(tok: AccessToken): Task[Unit]

  def getCookie(code: Code): Task[Option[Cookie]]
  def setCookie(code: Code, cookie: Cookie): Task[Unit]
  def deleteCookie(code: Code): Task[Unit]

  def getCodeRequest(cookieRnd: CookieRnd): Task[Option[CodeRequest]]
  def setCodeRequest(cookieRnd: CookieRnd, cr: CodeRequest): Task[Unit]
  def deleteCodeRequest(cookieRnd: CookieRnd): Task[Unit]

  def getResetConfirmation(code: Code): Task[Option[ResetConfirmation]]
  def setResetConfirmation(code: Code, reset: ResetConfirmation): Task[Unit]
  def deleteResetConfirmation(code: Code): Task[Unit]
}
