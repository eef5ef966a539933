package com.mivorio.dev391844.app389807;

final class AudioService$3 implements Runnable {
    final AudioService service;
    final String name;

    AudioService$3(AudioService service, String name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        service.handleName(name);
    }
}
