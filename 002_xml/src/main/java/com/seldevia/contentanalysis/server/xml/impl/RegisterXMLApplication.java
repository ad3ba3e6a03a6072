/*
 * Registers an application's link rules with a matcher, keyed by each rule's pattern. Map rules
 * that are not IDfLinkRule are skipped. The operation direction picks the rule class: inbound
 * gives analysis rules, otherwise patching rules.
 */
package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.xml.common.IDfLinkRule;
import com.seldevia.xml.common.IDfMapRule;
import com.seldevia.xml.common.IDfXMLApp;

/**
 * Abstract with only a static method, so it is used without creating instances.
 */
public abstract class RegisterXMLApplication
{
	public static void registerApp(XMLContentAnalysisRuleMatcher matcher, IDfXMLApp app, 
								   boolean isInboundOperation, boolean clientOSIsWindows)
	{
		IDfMapRule rules[] = app.getMapRules();
		
	   	for(int i=0; i<rules.length; i++)
   		{
   			IDfMapRule rule = rules[i];
   			
   			if(rule instanceof IDfLinkRule)
   			{
	   			IDfLinkRule linkrule = (IDfLinkRule)rule;
	   			
	   			// Only the patching variant also receives the client-is-Windows flag; the inbound
	   			// analysis rule takes just target URI, target name and the NDATA flag.
	   			if(isInboundOperation)
		   			matcher.registerLinkRules(linkrule.getPattern(), 
		   					new XMLContentAnalysisLinkRule(linkrule.getLinkTargetURI(), 
		                    linkrule.getLinkTargetName(),
		   					linkrule.isNDATAEntity()));
	   			else
		   			matcher.registerLinkRules(linkrule.getPattern(), 
		   					new XMLContentPatchingLinkRule(linkrule.getLinkTargetURI(), 
		                    linkrule.getLinkTargetName(),
		   					linkrule.isNDATAEntity(),
		   					clientOSIsWindows));
   			}
   		}
	}
}
