package tech.pelnevan.jrdfox.client;

/**
 * The type of information used to specify the role password.
 */
public enum PasswordSpecificationType {
  
  /**
   * The specification argument is the plain textual password.
   */
  PASSWORD,
  
  /**
   * The specification argument is a base64 encoding of a hash of the password, which can be obtained using 
   * {@link ServerConnection#getRolePasswordHash(String)}.
   */
  PASSWORD_HASH, 
  
  /**
   * The role will not have a password.
   */
  NONE
  
}
