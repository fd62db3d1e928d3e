/*
 * A YouTube player for the interactive video dialog: the video in YouTube's embedded player, its
 * time through YouTube's iframe API (loaded on first use; without it the time reads as 0).
 */
InteractiveVideoPlayers.register({
  accepts: function (url) {
    return /(youtube\.com\/(watch\?.*v=|embed\/)|youtu\.be\/)[\w-]+/.test(url);
  },
  create: function (container, url) {
    var id = url.match(/(?:v=|embed\/|youtu\.be\/)([\w-]+)/)[1];
    var frame = document.createElement('div');
    container.appendChild(frame);
    var player = null;

    function start() {
      player = new YT.Player(frame, {videoId: id, width: '100%', height: '100%', playerVars: {rel: 0}});
    }

    if (window.YT && window.YT.Player) {
      start();
    } else {
      var previous = window.onYouTubeIframeAPIReady;
      window.onYouTubeIframeAPIReady = function () {
        if (previous) {
          previous();
        }
        start();
      };
      var script = document.createElement('script');
      script.src = 'https://www.youtube.com/iframe_api';
      document.head.appendChild(script);
    }
    return {
      getTime: function () {
        return player && player.getCurrentTime ? player.getCurrentTime() : 0;
      },
      setTime: function (seconds) {
        if (player && player.seekTo) {
          player.seekTo(seconds, true);
        }
      }
    };
  }
});
