package com.pv.playready;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This is sample utility class which shows how to parse the raw content and
 * retreive the PR header from the content. It also shows how to retreive the
 * other details like LA_URL and KID once the header is determined. The PR header
 * may be present anywhere in the data, so the way this utility does is to
 * search for the start tag and end tag of the header and return the content
 * inside the tags.
 * 
 */
public class PVDRMHeaderUtility
{
    /**
     * Tag used by android system log
     */
    private static String TAG = "DRMHeaderUtility";

    /**
     * This defines the number of bytes to read from the content file at a time
     * while searching for the header.
     */
    private static int    NUM_BYTES_READ = 512;

    /**
     * This method is used to search for the PR header start tag and end tag,
     * and retrieve the header xml.
     * 
     * @param aContentFileName
     *            File name including the path for the raw content file.
     * @return Header string determined from the raw content file.
     */
    private String FindDrmHeader(final String aContentFileName) throws IOException
    {
        StringBuffer ctBuf = new StringBuffer("");
        String header = null;
        int startPt = 0;
        int endPt = 0;
        char[] startTag = {};
        char[] endTag = {};
        boolean found = false;

        Log.d(TAG, "\n FindDrmHeader : Read content file and search for tags - " + aContentFileName);
        try
        {
            BufferedReader reader = new BufferedReader( new FileReader (aContentFileName));
            char[] buf = new char[NUM_BYTES_READ];

            do
            {
                Log.d(TAG, "FindDrmHeader : Reading 512 bytes\n");
                int numRead = reader.read(buf);
                if(numRead != -1)
                {
                    String readData = String.valueOf(buf, 0, numRead);
                    ctBuf.append(readData);

                    Log.d(TAG, "FindDrmHeader : Find the start point and end point of tag\n");
                    if(startPt <= 0)
                        startPt = ctBuf.indexOf(new String(startTag));
                    if(startPt > 0)
                    endPt = ctBuf.indexOf(new String(endTag), startPt);

                    // Look for the selected Tag in the new buffer
                    if(endPt > 0)
                    {
                        found = true;
                        header = ctBuf.substring(startTag.length + startPt,endPt);
                    }
                    else
                        buf = new char[NUM_BYTES_READ];
                }
                else
                {
                    break;
                }
            }
            while(!found);
            reader.close();
        }
        catch(Exception e)
        {
            Log.e(TAG, "\nFindDrmHeader :: IO exception!!!\n");
        }
        return header;
    }

    /**
     * This method is used to search for one of the xml tags from the header.
     * 
     * @param aHeader
     *            The PR xml header in which the elements would be searched
     * @param aStartTag
     *            Start tag of the element that would be searched.
     * @param aEndTag
     *            End tag of the element that would be searched.
     * @return element string of one of the tags from the header.
     */
    private String FindTagElement(String aHeader, char[] aStartTag, char[] aEndTag)
    {
        String element;
        int startPt, endPt;

        Log.d(TAG, "FindTagElement In\n");
        startPt = aHeader.indexOf(new String(aStartTag));
        Log.d(TAG, "\nFindTagElement :: header = \n" + aHeader );
        Log.d(TAG, "\nFindTagElement :: got the start point = " + startPt + " with start tag = " + new String(aStartTag));
        endPt = aHeader.indexOf(new String(aEndTag), startPt);
        Log.d(TAG, "\nFindTagElement :: got the end point = " + endPt );
        element = aHeader.substring(aStartTag.length + startPt, endPt);
        Log.d(TAG, "\nFindTagElement :: got the tag element \n");

        return element;
    }

    /**
     * This method is used to retrieve the PR header from the raw content file.
     * 
     * @param aContentFileName
     *            File name including the path for the raw content file.
     */
    public String RetrieveDrmHeader( String aContentFileName) throws Exception
    {
        Log.d(TAG, "RetrieveDrmHeader In\n");
        String drmHeader = null;
        try
        {
            drmHeader = FindDrmHeader(aContentFileName);
            Log.d(TAG, "RetrieveDrmHeader : Determined the header of length = \n" + (int)drmHeader.length() );
        }
        catch(Exception e)
        {
            Log.e(TAG, "\nRetrieveDrmHeader :: IO exception!!!\n");
        }

        return drmHeader;
    }

    /**
     * This method is used to retrieve the KID element from PR header.
     * 
     * @param aContentFileName
     *            File name including the path for the raw content file.
     */
    public String RetrieveKID( String aContentFileName) throws Exception
    {
        char[] startTag = {};
        char[] endTag = {};
        Log.d(TAG, "RetrieveKID In\n");
        String drmHeader = null;
        String kid = null;

        try
        {
            drmHeader = FindDrmHeader(aContentFileName);
        }
        catch(Exception e)
        {
            Log.e(TAG, "\nRetrieveDrmHeader :: IO exception!!!\n");
        }

        if(drmHeader == null)
        {
            Log.e(TAG, "\nRetrieveKID :: It is not drm content!!!\n");
        }
        else
        {
            try
            {
                kid = FindTagElement(drmHeader, startTag, endTag);
            }
            catch (StringIndexOutOfBoundsException e)
            {
                Log.e(TAG, "\nRetrieveKID :: StringIndexOutOFBound exception!!!\n");
            }
        }
        return kid;
    }

    /**
     * This method is used to retrieve the LA_URL element from PR header.
     * 
     * @param aContentFileName
     *            File name including the path for the raw content file.
     */
    public String RetrieveLA_URL( String aContentFileName) throws Exception
    {
        char[] startTag = {};
        char[] endTag = {};
        Log.d(TAG, "RetrieveLA_URL In\n");
        String drmHeader = null;
        String la_url = null;

        try
        {
            drmHeader = FindDrmHeader(aContentFileName);
            if(drmHeader == null)
            {
                Log.e(TAG, "\nRetrieveKID :: It is not drm content!!!\n");
            }
            else
            {
                la_url = FindTagElement(drmHeader, startTag, endTag);
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            Log.e(TAG, "\nRetrieveLA_URL :: StringIndexOutOFBound exception!!!\n");
        }
        catch(Exception e)
        {
            Log.e(TAG, "\nRetrieveLA_URL :: IO exception!!!\n");
        }
        return la_url;
    }

    /**
     * This method is used to retrieve the LUI_URL element from PR header.
     * 
     * @param aContentFileName
     *            File name including the path for the raw content file.
     */
    public String RetrieveLUI_URL( String aContentFileName) throws Exception
    {
        char[] startTag = {};
        char[] endTag = {};

        Log.d(TAG, "RetrieveLUI_URL In\n");
        String drmHeader = null;
        String lui_url = null;

        try
        {
            drmHeader = FindDrmHeader(aContentFileName);
            lui_url = FindTagElement(drmHeader, startTag, endTag);
        }
        catch (StringIndexOutOfBoundsException e)
        {
            Log.e(TAG, "\nRetrieveLUI_URL :: StringIndexOutOFBound exception!!!\n");
        }
        catch (Exception e)
        {
            Log.e(TAG, "\nRetrieveLUI_URL :: IO exception!!!\n");
        }
        return lui_url;
    }
}
