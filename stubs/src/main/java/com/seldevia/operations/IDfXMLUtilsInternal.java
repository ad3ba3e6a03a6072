// Stand-in for the repository client's internal XML utilities.
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.xml.common.DfXMLDeclException;
import com.seldevia.xml.common.IDfEncodingInfo;

import java.io.IOException;
import java.io.Reader;

import org.xml.sax.EntityResolver;

public interface IDfXMLUtilsInternal extends IDfXMLUtils
{
  IDfEncodingInfo getEncodingInfoFromFile(String path) throws IOException;

  String getJavaEncodingFromMineEncoding(String mimeEncoding) throws DfXMLDeclException;

  Reader getReader(String path) throws IOException, DfXMLDeclException;

  Reader getXMLMungingReader(IDfFile file, IDfEncodingInfo encodingInfo, EntityResolver resolver) throws IOException, DfException;

  String makeURISafeFilePath(String path);

  String decodeURLString(String url);

  void downloadXMLApplicationSupportDocumentsAndPopulatePaths(String xmlAppName, String grammarRef, String folder, IDfList files,
      IDfOperationInternal operation) throws DfException;
}
