/*
 * Builds an Android renderer that always supports audio and wraps it in a registration that is
 * named, made public or not, given a UDN and enabled. The registration is kept in mRegistration,
 * and the inherited deviceName and udn fields are copied from it. Destroying a renderer tears down
 * the registration only if it belongs to that renderer, but the name and UDN are cleared either
 * way.
 */
package com.pv.twonky.localrenderer;

import android.content.Context;
import android.provider.Settings;

import com.pv.twonky.localrenderer.android.AndroidLocalRenderers;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;

import java.util.UUID;

/**
 * The factory {@link LocalRenderer.Factory} uses: it builds the Android renderers and registers
 * them as a UPnP renderer.
 */
public class LocalRendererFactory extends LocalRenderer.Factory
{
    private LocalRenderer.Registration mRegistration;

    /***********************************************************************
     * Audio is always supported. The renderer gets a UDN that stays the
     * same for this application on this device.
     ***********************************************************************/

    @Override
    protected LocalRenderer createLocalRendererImpl(Object context,
            boolean supportVideo,
            boolean supportImage,
            boolean publicDMR,
            String DMRName)
    {
        Context ctx = PlatformUtils.instance().hostContext(context);
        LocalRenderer renderer = new AndroidLocalRenderers(ctx, true, supportVideo, supportImage);

        LocalRenderer.Registration registration = renderer.createRegistration();
        // With a null name the registration keeps its own default, which is what deviceName later
        // reads back.
        if (DMRName != null) registration.setFriendlyName(DMRName);
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes gives a name-based UUID, so the same package name and ANDROID_ID
        // always yield the same UDN; a null ANDROID_ID is joined as the text "null".
        registration.setUdn(UUID.nameUUIDFromBytes((ctx.getPackageName() + ":" + androidId).getBytes()).toString());
        registration.setPublic(publicDMR);
        registration.enable();

        mRegistration = registration;
        deviceName = registration.getFriendlyName();
        udn = registration.getUdn();
        return renderer;
    }

    @Override
    protected void destroyLocalRendererImpl(LocalRenderer renderer)
    {
        // The renderer is compared by identity, so a renderer from any other registration leaves
        // mRegistration alive.
        if (mRegistration != null && mRegistration.getRenderer() == renderer)
        {
            mRegistration.destroy();
            mRegistration = null;
        }
        deviceName = null;
        udn = null;
    }
}
