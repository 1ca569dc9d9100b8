/*
 * Uploads one stored multimedia message to the server in chunks, one chunk per execution.
 * writeRequest builds an MDM2032 request whose MD element streams the current chunk from the
 * camera service while the request is being written. The first chunk also carries the media
 * metadata and GPS fixes. parseResponse advances the persisted sent-chunk counter on each
 * acknowledgement, and after the last one it drops the task, the media file and the record.
 * isInProgress and needsLocation read that same counter for the queue's decisions.
 */
package com.brasatix.device.communication.task;

import com.brasatix.biz.auth.ActivationSettings;
import com.brasatix.biz.form.MultiMediaMessage;
import com.brasatix.collections.EnumerableHashMap;
import com.brasatix.device.Application;
import com.brasatix.device.gps.GpsUploadTask;
import com.brasatix.device.system.service.ServiceManager;
import com.brasatix.device.util.DateUtils2;
import com.brasatix.device.util.Logger2;
import com.brasatix.device.util.xml.XmlContent;
import com.brasatix.device.util.xml.XmlReader;
import com.brasatix.device.util.xml.XmlTagNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultiMediaTask extends NetworkTask
{
    private static final Logger2 networkLog = Logger2.getLogger("NetworkIO");
    
    private MultiMediaMessage media;

    public MultiMediaTask(MultiMediaMessage msg)
    {
        this("Submitting MM", "MDM2032", "MDM2033", msg);
    }

    private MultiMediaTask(String name, String requestTag, String replyTag, MultiMediaMessage msg)
    {
        super(name, requestTag, replyTag);
        this.media = msg;
    }

    public static MultiMediaTask create(MultiMediaMessage msg)
    {
        return new MultiMediaTask(msg);
    }

    protected void parseResponse(InputStream in)
    {
        XmlReader reader = readResponse(in);
        EnumerableHashMap attributes = reader.getAttributes();
        
        // A reply whose CI is "-1" leaves the counter unchanged, so the next execution resends the
        // same chunk. A reply with no CI attribute counts as acknowledged.
        if(!"-1".equals(attributes.get("CI")))
        {
           // The counter is saved after every acknowledgement, so the stored record always names
           // the next chunk to send. Example: with 3 packets, acknowledgements move it from 0 to 1
           // to 2 to 3, and at 3 the cleanup below runs.
           media.setChunkSent(media.getChunkSent()+1);
           ServiceManager.getInstance().getPersistenceService().save(media);
           
           // Once every packet is acknowledged, the task leaves the queue before the media file
           // and its record are removed.
           if(media.getChunkSent() >= media.getPacketCount()) 
           {
               ServiceManager.getInstance().getCommunicationService().skipMultimediaTask(); 
               ServiceManager.getInstance().getCameraService().deleteMedia(media.getMediaPath());
               media.remove();
               ServiceManager.getInstance().getPersistenceService().remove(media);
           }
        }
        else 
        {
            networkLog.error("MultiMediaCommTask", "Error on server while receiving the chunk response index is  : "+attributes.get("CI"));
        }
    }

    protected void writeRequest(OutputStream out)
    {
        Application app = Application.getInstance();
        ActivationSettings settings = app.getEngine();
                
        XmlTagNode root = new XmlTagNode(this.rootTag);
        
        root.addAttribute("U", app.getUserSettings().getWorkId());
        root.addAttribute("S", settings.getSerialNumber());
        root.addAttribute("DID", settings.getDeviceId());
        root.addAttribute("DTM", DateUtils2.toCompactString(now()));
        
        if("TS".equals(media.getLogType())||"TE".equals(media.getLogType())) 
        {
            // adding TaskId for START_TASK/END_TASK
            root.addAttribute("TID", media.getFieldId());
        }
        else 
        {
            root.addAttribute("FVID", media.getFormVersionId());
            root.addAttribute("FFID", media.getFieldId());
            root.addAttribute("FDTM", DateUtils2.toCompactString(media.getFormSubmissionTime()));
        }
        root.addAttribute("AT", media.getLogType());
        root.addAttribute("MDTM", DateUtils2.toCompactString(media.getMultimediaTime()));
        root.addAttribute("NEG", "1");
        
        if(media.getWorkerIds() != null && media.getWorkerIds().length > 0) 
        {
            root.addAttribute("WIL", joinIds(media.getWorkerIds()));
        }
        else 
        {
            root.addAttribute("WIL", app.getUserSettings().getWorkId());
        }
        
        // Only the first request, sent before any chunk, carries the description, dimensions,
        // size, MIME type, total packet count and GPS children; later chunks omit them.
        if(media.getChunkSent() == 0)
        {
            root.addAttribute("D", media.getMediaNotes());
            root.addAttribute("H", media.getMediaHeight());
            root.addAttribute("W", media.getMediaWidth());
            root.addAttribute("MS", media.getMediaSize());
            root.addAttribute("MT", media.getMimeType());
            root.addAttribute("TC", media.getPacketCount());
            
            if(media.getMediaGps() != null && media.getMediaGps().isValid())
            {
                root.addChild(GpsUploadTask.toMessage(media.getMediaGps()));
            }
            
            if(media.getLastValidGps() != null)
            {
                root.addChild(GpsUploadTask.toMessageWithType(media.getLastValidGps(), "LGPS"));
            }
            
            if (media.getApproxGps() != null)
            {
                root.addChild(GpsUploadTask.toMessageWithType(media.getApproxGps(), "AGPS"));
            }
        }
        
        root.addAttribute("MSQ", media.getSequence());
        // CI is one-based while the streamed chunk index is zero-based. With 2 chunks already
        // sent, the request says CI 3 and streams chunk 2.
        root.addAttribute("CI", media.getChunkSent() + 1);
        
        XmlTagNode mdNode = new XmlTagNode("MD");
        
        // The writer captures the index now, but the chunk bytes are only read when root.write
        // reaches the MD element.
        mdNode.setContent(new ChunkWriter(media.getChunkSent()));
        root.addChild(mdNode);
        try
        {
            root.write(out);
        }
        catch (IOException e)
        {
            // A write failure is only logged and does not propagate out of this method.
            networkLog.error("MultiMediaCommTask","MultiMediaCommTask: caught IOException when writing to output stream: "+e.getMessage());
        }
    }

    public boolean isInProgress()
    {
        // True once any chunk has gone out or the record is flagged ready to send;
        // MultiMediaQueue.runAll skips a head task that has neither.
        return ((media.getChunkSent() > 0)||media.isReadyToSend());
    }

    public class ChunkWriter implements XmlContent
    {
        int chunkIndex;
        
        public ChunkWriter(int chunk)
        {
            this.chunkIndex = chunk;
        }

        public void writeTo(OutputStream out) throws IOException
        {
            // If the camera service cannot stream the chunk, the counter jumps to the packet count
            // and is saved. An acknowledged reply then pushes it past the count, and parseResponse
            // runs its cleanup.
            if(!ServiceManager.getInstance().getCameraService().streamMedia(media, chunkIndex, out)) 
            {
                media.setChunkSent(media.getPacketCount());
                ServiceManager.getInstance().getPersistenceService().save(media);
            }
        }
    }

    public boolean needsLocation()
    {
        // True only before the first chunk, and only when the media fix or the last valid fix
        // exists. The approximate fix is not considered.
        return ((media.getChunkSent() == 0)&&((media.getMediaGps() != null)|| media.getLastValidGps()!= null));
    }
}
