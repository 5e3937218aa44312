/*
 * Loads a synonym table and rewrites messages with it. Each table line holds a canonical word
 * followed by space-separated variants, and the table is stored as canonical word mapped to a list
 * of variants. readFile(String) opens a file and passes it to readSynonym. readSynonym clears the
 * map and then reads non-empty lines through readFile(InputStream). replaceSynonym swaps one
 * variant per canonical word back to that word.
 */
package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SynonymProcess 
{
	public HashMap synonymPlaceTypes = new HashMap();
	
	public HashMap getSynonymSet() {
		return synonymPlaceTypes;
	}
	public ArrayList readFile(InputStream inputStream)
	{
		ArrayList contentArray = new ArrayList();
		BufferedReader br;

		try {
			// No charset is given, so the platform default decodes the stream.
			br = new BufferedReader(new InputStreamReader(inputStream));
			String cnotentLine;
			while ((cnotentLine = br.readLine()) != null)
			{
				if(!cnotentLine.isEmpty())
				{
					contentArray.add(cnotentLine);
				}
			}
			br.close();
			// The stream passed in is closed here. On an I/O error the lines read so far are
			// returned.
			inputStream.close();
		} catch (IOException e) 
		{

		}
		
		return contentArray;
	}
	
	public void readFile(String filePath)
	{
		File file = new File(filePath);
		ArrayList contentArray = new ArrayList();
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
			readSynonym(inputStream);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}
	}	
	
	public void readSynonym(InputStream inputStream)
	{
		synonymPlaceTypes.clear();
		ArrayList contentArray = readFile(inputStream);
		String[] synonymArray;
		for(int i=0;i<contentArray.size();i++)
		{
			// Splitting on single spaces means doubled spaces give empty tokens, which the loop
			// below skips.
			synonymArray = ((String)contentArray.get(i)).split(" ");
			synonymArray[0] = synonymArray[0].replace("\\n","\n");
			for(int j = 1; j< synonymArray.length;j++)
			{
				if(!synonymArray[j].isEmpty())
				{
					// "^*" is handled before "^" so that its caret is not turned into a space;
					// e.g. "a^b" becomes "a b" and "a^*b" becomes "a&b".
					synonymArray[j] = synonymArray[j].replace("^*","&");
					synonymArray[j] = synonymArray[j].replace("^"," ");
					synonymArray[j] = synonymArray[j].replace("\\n","\n");
					
					// A canonical word repeated on several lines gathers all variants in one list,
					// duplicates included.
					ArrayList synonymList = (ArrayList)synonymPlaceTypes.get(synonymArray[0]);
					if(synonymList==null)
					{
						synonymList = new ArrayList();
						synonymList.add(synonymArray[j]);
						synonymPlaceTypes.put(synonymArray[0], synonymList);
					}
					else
					{
						synonymList.add(synonymArray[j]);
					}
				}
			}	
		}
	}
	
	public String replaceSynonym(String message)
	{
		Set<String> keySet = synonymPlaceTypes.keySet();
		for (Iterator<String> key = keySet.iterator(); key.hasNext();) 
		{
			String currentKey = key.next();
			// A key is skipped when the message already holds the canonical word. Otherwise only
			// the first variant found is replaced, in all its occurrences.
			if(!message.contains(currentKey))
			{
				ArrayList synonymSet = (ArrayList)synonymPlaceTypes.get(currentKey);
				for (Iterator<String> currKey = synonymSet.iterator(); currKey.hasNext();) 
				{
					String tmpSynonymString = currKey.next();
					if(message.contains(tmpSynonymString))
					{
						message = message.replace(tmpSynonymString, currentKey);
						break;
					}
				}
			}			
		}		
		return message;
	}	
}
