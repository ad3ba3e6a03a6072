package com.seldevia.contentanalysis.server.xml.impl;

/**
 * Declares no fields or methods; this class carries no behavior.
 */
class XMLContentAnalysisComponent$1
{
}
