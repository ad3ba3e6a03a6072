// Stand-in for the client host's base class of content analysis plug-ins.
package com.seldevia.ucf.client.contentanalysis;

public abstract class BaseClientContentAnalysisComponent implements IClientContentAnalysisComponent
{
}
