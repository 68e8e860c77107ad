/*
 * Pairs a Twonky Bookmark with either a ServerContext or a RendererContext; each constructor sets
 * only one of the two, so the other getter returns null.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;

public class BookmarkWithServer {
    private ServerContext server;
    private RendererContext renderer;
    private Bookmark bookmark;
    
    public BookmarkWithServer(ServerContext server, Bookmark bookmark) {
        this.server = server;
        this.bookmark = bookmark;
    }
    
    /**
     * Used for renderer devices; getServer then returns null.
     */
    public BookmarkWithServer(RendererContext renderer, Bookmark bookmark) {
        this.renderer = renderer;
        this.bookmark = bookmark;
    }
    
    public ServerContext getServer() {
        return server;
    }
    
    public RendererContext getRenderer(){
      return renderer;
    }
    
    public Bookmark getBookmark() {
        return bookmark;
    }
    
}
