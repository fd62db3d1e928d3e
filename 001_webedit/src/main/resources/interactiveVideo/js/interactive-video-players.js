/*
 * Video players of the interactive video dialog, chosen by the video's URL. Each player type has
 * accepts(url) and create(container, url); a created player has getTime() and setTime(seconds).
 * Types registered later are asked first; the HTML5 video player takes any URL.
 */
var InteractiveVideoPlayers = (function () {
  var types = [];

  function register(type) {
    types.unshift(type);
  }

  function create(container, url) {
    for (var i = 0; i < types.length; i++) {
      if (types[i].accepts(url)) {
        return types[i].create(container, url);
      }
    }
    return null;
  }

  register({
    accepts: function () {
      return true;
    },
    create: function (container, url) {
      var video = document.createElement('video');
      video.className = 'iv-video';
      video.controls = true;
      video.src = url;
      container.appendChild(video);
      return {
        getTime: function () {
          return video.currentTime || 0;
        },
        setTime: function (seconds) {
          video.currentTime = seconds;
        }
      };
    }
  });

  return {register: register, create: create};
})();
