package gui;

/**
 * The requests the update server answers.
 */
public enum RequestType {
    /**
     * Its name becomes the root tag BaseRequest posts, so renaming it changes the request.
     */
    GET_MD5_CHECKSUM
}
