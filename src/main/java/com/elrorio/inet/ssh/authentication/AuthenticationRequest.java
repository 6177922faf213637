package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.util.User;
import com.elrorio.util.task.Task;

/**
 * One authentication method run as a task over the client transport (RFC 4252).
 */
public interface AuthenticationRequest extends Task {

    void setUser(User user);

    void setServiceName(String serviceName);

    void setTransportSession(TransportClient session);

    boolean isSuccessful();

    String getBanner();
}
