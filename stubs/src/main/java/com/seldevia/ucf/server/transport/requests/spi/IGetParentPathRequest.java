// Stand-in for the server host's request for the parent folder of a client path.
package com.seldevia.ucf.server.transport.requests.spi;

import com.seldevia.ucf.server.transport.IServerRequest;

public interface IGetParentPathRequest extends IServerRequest
{
}
