package net.dx.lx.fileshare.net.holder;

/**
 * resolve path of Web Root
 */
public interface PathResolver {
    /**
     * Resolve path of Web Root
     * 
     * @param webRoot
     * path to Web Root
     * @param relativePath
     * relative path
     * @return String
     * resolved absolute path
     */
    public String resolve(String webRoot, String relativePath);
}
