package com.nortavel.songs.bryou;

/**
 * The cache controller as its clients hold it: AudioCacheService implements it. Clients reach the
 * service's methods through the service itself, so this interface declares none.
 */
public interface AudioCacheController {
}
