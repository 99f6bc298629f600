/*
 * Application subclass that adds nothing to LockerApplication; all of its behavior is inherited.
 */
package raldezo.signature;

import raldezo.common.LockerApplication;

public class SignatureApp extends LockerApplication {

}
