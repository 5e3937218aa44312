/*
 * Finds time expressions in a sentence with TimeNormalizer and rewrites the sentence with each
 * expression replaced by a substitute string, returning the found TimeUnit array, the original
 * sentence and the rewritten text together in a TimeExtractResult. The demo main calls
 * TimeNormalizer.loadModel before any parsing.
 */
package com.calretro.busquery.time;

import java.util.ArrayList;
import java.util.Iterator;

public class ExtractTimeTag {

	public static void main(String[] args) 
	{
		TimeNormalizer.loadModel();
		ExtractTimeTag extractor = new ExtractTimeTag();
		
			String str ="12明天下午3 點半我123要訂從台北到台南";
			TimeExtractResult timeExtractResult = extractor.parseSentence(str);
			System.out.println(str+" -> "+timeExtractResult.resultSentence);
			for(int i=0;i<timeExtractResult.units.length;i++)
			{
				TimeUnit unit = timeExtractResult.units[i];
				System.out.println(unit.startPos+" "+ unit.endPos +" "+ unit.Time_Norm+" ("+ unit.Time_Expression+" )");
			}
	}
	
	public ExtractTimeTag()
	{
		
	}
	
	public TimeExtractResult parseSentence(String sentence)
	{
		return parseSentence(sentence , "");
	}
	
	/**
	 * Returns null for a null sentence or when splitting or rebuilding throws. Unit positions are
	 * used as indexes into the token list from stringPreHandlingModule.splitSentence, with endPos
	 * exclusive.
	 */
	public TimeExtractResult parseSentence(String sentence , String substitute)
	{
		if(sentence==null)
		{
			return null;
		}
		TimeUnit timeExpression[] = new TimeNormalizer().parse(sentence);
		TimeExtractResult timeExtractResult;
		
		try
		{
			ArrayList<String> originStringList = stringPreHandlingModule.splitSentence(sentence);
			
			for(int i=0;i<timeExpression.length;i++)
			{
				//將所有與time有關的文字以substitute取代掉
				int timeStart = timeExpression[i].startPos;
				int timeFinish = timeExpression[i].endPos;
				// A unit whose range falls outside the token list is skipped, so its text stays
				// unchanged.
				if(timeStart<0 || timeStart>=originStringList.size() || timeFinish <0|| timeFinish>originStringList.size())
				{
					continue;
				}
				// The first token takes the substitute and the rest of the range is blanked: a
				// unit from 2 to 5 puts the substitute at 2 and empty strings at 3 and 4.
				originStringList.set(timeStart, substitute);
				for(int pos=timeStart+1;pos<timeFinish;pos++)
				{
					originStringList.set(pos, "");
				}
			}
			StringBuilder sb = new StringBuilder();
			Iterator it = originStringList.iterator();
			while(it.hasNext())
			{
				String str = (String)it.next();
					sb.append(str);					
			}
			String resultSentence = sb.toString();
			
			timeExtractResult = new TimeExtractResult(this, timeExpression , sentence, resultSentence);
		}catch(Exception e)
		{
			timeExtractResult = null;
		}
		
		return timeExtractResult;
	}

}
