// Stand-in for the server host's base class of content analysis plug-ins.
package com.seldevia.ucf.server.contentanalysis;

public abstract class BaseServerContentAnalysisComponent implements IServerContentAnalysisComponent
{
}
