// Stand-in for the server host's request to the client.
package com.seldevia.ucf.server.transport;

public interface IServerRequest
{
}
