package com.quanoria.app.uv.downloader.support.rtmp2;

import java.io.Serializable;
import java.util.Locale;

/**
 * Container for parsed RTMP url:
 * <pre>
 * protocol:[//host][:port]/app/[instance[/scope]][?parameters]
 * </pre>
 * 
 */
public final class RtmpUrl implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Parses url of form: <code>protocol:[//host][:port]/app/[instance[/scope]][?parameters]</code>
     * with default port 1935.
     * 
     * @param url
     *            RTMP url
     * @return RTMP url holder
     */
    public static RtmpUrl parse(String url) {
        return parse(url, 1935);
    }

    /**
     * Parses url of form: <code>protocol:[//host][:port]/app/[instance[/scope]][?parameters]</code>.
     * 
     * @param url
     *            RTMP url
     * @param port
     *            default RTMP port
     * @return RTMP url holder
     */
    public static RtmpUrl parse(String url, int port) {
        String protocol = null;
        String host = null;
        String app = "";
        String instance = null;
        String scope = null;
        String parameters = null;

        int pos;
        // split off the parameters portion
        pos = url.indexOf('?');
        // Parameters are cut off first so that any ':' or '/' inside them is never taken as a
        // separator.
        if (pos >= 0) {
            parameters = url.substring(pos + 1);
            url = url.substring(0, pos);
        }

        try {
            // protocol
            pos = url.indexOf(':');
            // Without a ':' indexOf gives -1 and substring throws, which ends in the
            // IllegalArgumentException below.
            protocol = url.substring(0, pos);
            // domain and port number
            pos++;
            // charAt past the end throws, so a url that stops right after "protocol:" or
            // "protocol:/" is rejected.
            if (url.charAt(pos) == '/' && url.charAt(pos + 1) == '/') {
                pos += 2;
                int colon = url.indexOf(':', pos);
                int slash = url.indexOf('/', pos);
                // The host ends at whichever of ':' or '/' comes first; if neither follows, hostEnd
                // is -1, substring throws and the url is rejected.
                int hostEnd = colon < 0 ? slash : (slash < 0 ? colon : Math.min(colon, slash));
                host = url.substring(pos, hostEnd);
                pos = hostEnd;
            }
            // A port must be followed by '/', otherwise slash is -1 and parsing fails; a
            // non-numeric port fails the same way through parseInt.
            if (url.charAt(pos) == ':') {
                pos++;
                int slash = url.indexOf('/', pos);
                port = Integer.parseInt(url.substring(pos, slash));
                pos = slash;
            }

            // From here on only the path remains, normally starting with '/'.
            url = url.substring(pos);
            // optional application name
            if (url.startsWith("/")) {
                // App is the first segment, instance the second, and scope keeps its leading '/'
                // plus all later segments: "/live/a/b/c" gives app "live", instance "a", scope
                // "/b/c".
                int appEnd = url.indexOf('/', 1);
                if (appEnd >= 0) {
                    app = url.substring(1, appEnd);
                    // instance
                    int instanceEnd = url.indexOf('/', appEnd + 1);
                    if (instanceEnd >= 0) {
                        instance = url.substring(appEnd + 1, instanceEnd);
                        scope = url.substring(instanceEnd);
                    } else {
                        instance = url.substring(appEnd + 1);
                    }
                } else {
                    app = url.substring(1);
                }
            } else {
                // A path with no leading '/' is taken whole as the application name.
                app = url;
            }
        } catch (Exception e) {
            // Every parse failure (bad index, bad port) is reported as this single exception.
            throw new IllegalArgumentException(
                "Parameter url has wrong format. "
                        + "Please use: 'protocol:[//host][:port]/app/[instance[/scope]][?parameters]' format");
        }

        // A parsed port of 0 or less is replaced by 1935 in the constructor.
        return new RtmpUrl(protocol, host, port, app, instance, scope, parameters);
    }

    /**
     * Protocol name.
     */
    public final String protocol;
    /**
     * Host name.
     */
    public final String host;
    /**
     * Port number.
     */
    public final int port;
    /**
     * Application name.
     */
    public final String app;
    /**
     * Instance name.
     */
    public final String instance;
    /**
     * Scope name.
     */
    public final String scope;
    /**
     * Parameters.
     */
    public final String parameters;

    /**
     * Constructor for RTMP url holder.
     * 
     * @param protocol
     *            protocol name
     * @param host
     *            host name
     * @param app
     *            application name
     */
    public RtmpUrl(String protocol, String host, String app) {
        this(protocol, host, 0, app);
    }

    /**
     * Constructor for RTMP url holder.
     * 
     * @param protocol
     *            protocol name
     * @param host
     *            host name
     * @param port
     *            port number
     * @param app
     *            application name
     */
    public RtmpUrl(String protocol, String host, int port, String app) {
        this(protocol, host, port, app, null, null, null);
    }

    /**
     * Constructor for RTMP url holder.
     * 
     * @param protocol
     *            protocol name
     * @param host
     *            host name
     * @param port
     *            port number
     * @param app
     *            application name
     * @param instance
     *            instance name
     * @param scope
     *            scope name
     * @param parameters
     *            parameters
     */
    public RtmpUrl(String protocol, String host, int port, String app, String instance, String scope, String parameters) {
        super();

        if (protocol == null) throw new IllegalArgumentException("Parameter 'protocol' is null");
        this.protocol = protocol;
        // Host and app are never null after this, so equals and toString can use them without
        // checks; only protocol is required.
        this.host = host == null ? "localhost" : host;
        // Port 0 or negative becomes 1935, which is why the three-argument constructor ends up on
        // 1935.
        this.port = port <= 0 ? 1935 : port;
        this.app = app == null ? "" : app;
        this.instance = instance;
        this.scope = scope;
        this.parameters = parameters;
    }

    /**
     * Returns RTMP url path.
     * 
     * @return RTMP url path
     */
    public String getPath() {
        // The path has no leading '/'; scope is appended as is because it already starts with '/'.
        StringBuffer b = new StringBuffer(128);
        b.append(app);
        if (instance != null) {
            b.append("/").append(instance);
            if (scope != null) b.append(scope);
        }
        if (parameters != null) b.append("?").append(parameters);
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // protocol is compared ignoring case in equals
        return protocol.toLowerCase(Locale.ENGLISH).hashCode() + port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        else if (obj == this) return true;
        else if (!(obj instanceof RtmpUrl)) return false;
        RtmpUrl other = (RtmpUrl) obj;
        // All parts compare ignoring case, and parameters are ignored, so urls that differ only
        // after '?' are equal; hashCode uses only protocol and port, which keeps it consistent
        // with this.
        if (!protocol.equalsIgnoreCase(other.protocol)) return false;
        if (!host.equalsIgnoreCase(other.host)) return false;
        if (port != other.port) return false;
        if (!app.equalsIgnoreCase(other.app)) return false;
        if (instance == null) {
            if (other.instance != null) return false;
        } else {
            if (!instance.equalsIgnoreCase(other.instance)) return false;
        }
        if (scope == null) {
            if (other.scope != null) return false;
        } else {
            if (!scope.equalsIgnoreCase(other.scope)) return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer(128);
        b.append(protocol).append(":");
        // Host is never null and port is always positive after the constructor, so both always
        // appear.
        if (host != null) b.append("//").append(host);
        if (port > 0) b.append(":").append(port);
        b.append("/").append(app);
        if (instance != null) {
            b.append("/").append(instance);
            if (scope != null) b.append(scope);
        }
        if (parameters != null) b.append("?").append(parameters);
        return b.toString();
    }

}
