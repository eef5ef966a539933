package com.mivorio.dev391844.app389807;

final class AudioService$2 {
}
