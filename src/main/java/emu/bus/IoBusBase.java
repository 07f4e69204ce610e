/*
 * Base of IoBus, adding the public mapper field on top of BitChannel.
 */
package emu.bus;

import hal8999.bitio.BitChannel;
import hal8999.j80.audio.engine.effect.SoundDevice;

public abstract class IoBusBase extends BitChannel {
   public SoundDevice mapper;
}
